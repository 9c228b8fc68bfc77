/*
 * Hands a PDF viewer library the document file and takes back the stamped result. Reads use the
 * configured base path plus documentId, and pdfFilePath rejects the id if the canonical path falls
 * outside the base directory. Saving writes to a randomly named temp file held in tmpFile. success
 * copies that file over the original and deletes it, while fail only deletes it. preSuccess parks
 * the temp path in a static map keyed by documentId, so a later getPrePdfFile call can pick up the
 * same stamped file.
 */
package cn.elnorix.runtime.dynaform.upload.servlet;

import cn.elnorix.common.util.PropertyUtil;

import com.kinggrid.pdfviewer.PdfFileResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class PdfResource extends PdfFileResource{
	
	/**
	 * Shared by all instances and synchronized, it holds one pending temp path per documentId. A
	 * second preSuccess for the same id replaces the first.
	 */
	private static final Map<String, String> PRE_MAP = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Set by getSavePdfFileSteam or getPrePdfFile; when it is null, success and fail have nothing
	 * to save or delete.
	 */
	private String tmpFile;

	@Override
	public String getPdfFile() {
	    // 具体在哪得到指定PDF文件
		return pdfFilePath();
	}

	private String pdfFilePath() {
		String base = PropertyUtil.getPath();
		// Plain concatenation: base must end with a separator, or the result fails the containment
		// check below.
		String fileName = base + documentId;
		try {
			// A null or empty base is checked against the working directory.
			File baseDir = new File(base == null || base.isEmpty() ? "." : base).getCanonicalFile();
			File target = new File(fileName).getCanonicalFile();
			// Path.startsWith compares whole path components, so base /data/ with documentId
			// ../etc/x resolves to /etc/x and is rejected.
			if (!target.toPath().startsWith(baseDir.toPath())) {
				throw new IllegalArgumentException("Invalid documentId: " + documentId);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return fileName;
	}

	@Override
	public InputStream getPdfFileStream() {
		System.out.println("文件流模式：getPdfFileStream");
		// 具体在哪得到指定PDF文件
        String fileName = pdfFilePath();
        try {
        	return new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public OutputStream getSavePdfFileSteam() {
		System.out.println(" 盖章后文件保存： getSavePdfFileSteam");
		// Each call makes a new UUID-named file in the base path and overwrites tmpFile, so the
		// path from an earlier call is no longer held here.
		tmpFile = PropertyUtil.getPath() + File.separator + UUID.randomUUID().toString();
        try {
			return new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
        
    }
	
	@Override
	public String getDocumentName() {
		System.out.println(" 文档名称，记录日志时会使用：getDocumentName");
		return "document.pdf";
	}

	@Override
	public void success() {
		System.out.println(" 文档名称，记录日志时会使用： success");
		System.out.println("success action = " + action);
        // 用临时文件覆盖原文档，并删除临时文件
		if(tmpFile != null) {
			saveFile();
		}
	}

	@Override
	public void fail() {
		System.out.println("失败：fail");
		System.out.println("fail action = " + action);
		// 这里删除pdf临时文件
		if(tmpFile != null) {
			File file = new File(tmpFile);
			if(file.exists()) {
				file.delete();
			}
		}
	}
	
	private void saveFile() {
		System.out.println("覆盖原文档：saveFile");
		System.out.println("documentId = " + documentId);
		System.out.println("userId = " + userId);
		
	    FileOutputStream fileOutputStream = null;
	    FileInputStream inputStream = null ;
	    
        File file = new File(tmpFile);
	    try {
	    	String fileName = pdfFilePath();
	    	inputStream = new FileInputStream(tmpFile);
	        // The original file is truncated only once the temp file has opened for reading, and
	        // the finally block deletes the temp file even when the copy throws.
	        fileOutputStream = new FileOutputStream(fileName);
	        IOUtils.copy(inputStream, fileOutputStream);
			
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(),e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(fileOutputStream);
			if(file.exists()) {
				file.delete();
			}
		}
	}
	
	@Override
	public void preSuccess() {
		System.out.println("preSuccess");
		//预存盖章成功的文件路径，后面续盖，加水印，签章失败操作的是同一个文档
		PRE_MAP.put(documentId, tmpFile);
	}

	@Override
	public String getPrePdfFile() {
		System.out.println("getPrePdfFile");
		//取出预存的盖章结果，使后续操作针对同一次的盖章结果
		this.tmpFile = PRE_MAP.remove(documentId);
		return this.tmpFile;
	}

	@Override
	public List<String> getGBEsids() {
		System.out.println("getGBEsids");
		List<String> esids = new ArrayList<>();
		//赋予读取印模的权限，esid:印模id
		esids.add("36000000000278");
		return esids;
	}
}
