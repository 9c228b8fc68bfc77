/*
 * Serves form attachments over REST: it uploads files to local disk or FTP, looks up converted PDF
 * previews, reorders a document's files and deletes them. Every upload lower-cases the extension,
 * rejects names holding a path separator, and refuses extensions listed by isNotLegalFileExt. Each
 * file is stored as a random UUID plus extension under a per-year folder. Local multi-file uploads
 * also create an UploadVO record and may queue a PDF conversion task. deleteFile later finds that
 * record by id or stored path, removes the file and the record, then rebuilds the owning document.
 */
package cn.elnorix.runtime.dynaform.form.controller;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.ftp.Ftp;
import cn.hutool.extra.ftp.FtpMode;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.controller.ResourceNotFoundException;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.exception.OBPMValidateException;
import cn.elnorix.common.util.FileWriteUtil;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.conf.FileModeConfig;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.form.service.FormDesignTimeService;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.upload.ejb.UploadInfo;
import cn.elnorix.runtime.dynaform.upload.ejb.UploadProcess;
import cn.elnorix.runtime.dynaform.upload.ejb.UploadVO;
import cn.elnorix.util.ftp.FtpUtils;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Implementation of the file upload controller which help to upload files
 */
@Api(tags = "表单文件上传执行模块")
@RequestMapping("/api")
@RestController
public class FileUploadController extends AbstractRuntimeController{
	
	/**
	 * The preview PDF is expected in a "swf" folder beside the source file. For example, path
	 * "/uploads/doc/abc.docx" with fileId "abc" gives "/uploads/doc/swf/abc.pdf", which is checked
	 * under the storage root.
	 */
	@GetMapping("/runtime/file/{fileId}/pdf")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "通过文件路劲获取对应的pdf文件", notes = "通过文件路劲获取对应的pdf文件")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "fileId", value = "文件id", required = true, paramType = "path", dataType = "string"),
		@ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query", dataType ="string")
	})
	public Resource getPdfFile(@PathVariable String fileId, @RequestParam("path") String path) throws Exception {
		// 1.定义变量并根据path判空
		if (StringUtil.isBlank(path)) {
			return resourceNotFound(new ResourceNotFoundException("路径为空"));
		}
		
		// 2.截取循环的pdf路径并赋值
		String tmp = path;
		// The fileId must appear in the path, because everything before its first occurrence
		// becomes the folder prefix.
		int index = tmp.indexOf(fileId);
		if (index < 0) {
			return resourceNotFound(new ResourceNotFoundException("PDF资源未找到"));
		}
		StringBuffer pdfPath = new StringBuffer();
		pdfPath.append(tmp.substring(0, index));
		pdfPath.append("swf");
		pdfPath.append("/").append(fileId).append(".pdf");
		
		// 3.获得完整的物理储存路径
		String rootPath = PropertyUtil.getPath();
		String filePath = rootPath + pdfPath.toString();

		// Existence is tested on the full disk path, but the response returns only the relative
		// path.
		File file = new File(filePath);
		if (!file.exists()) {
			// 4.1如果是pdf文件，直接返回，不用转格式
			if (path.lastIndexOf(".pdf") > 0) {
				// With no converted copy, a path that already names a ".pdf" file after its first
				// character is returned unchanged as its own preview.
				return success("ok", path);
			}
			
			// 4.2路径对应的资源不存在，则为空
			return resourceNotFound(new ResourceNotFoundException("PDF资源未找到"));
		}
		
		return success("ok", pdfPath);
	}
	
	/**
	 * Handles each file in turn and builds one JSON entry per stored file; an empty files array
	 * yields an empty list.
	 */
	@PostMapping("/runtime/upload")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "文件上传", notes = "文件上传")
	@ApiImplicitParams(value = {@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "query", dataType = "string"),
				@ApiImplicitParam(name = "allowedTypes", value = "允许上传类型", required = true, paramType = "query", dataType = "string"),
				@ApiImplicitParam(name = "fieldId", value = "表单字段", required = true, paramType = "query", dataType = "string"),
				@ApiImplicitParam(name = "fileSaveMode", value = "文件保存模式", required = true, paramType = "query", dataType = "string"),
				@ApiImplicitParam(name = "path", value = "上传文件保存的路径", required = true, paramType = "query", dataType = "string"),
				@ApiImplicitParam(name = "actionType", value = "类型", required = true, paramType = "query", dataType = "string"),
				@ApiImplicitParam(name = "multipartFiles", value = "多个文件", required = true, paramType = "query", dataType = "string")})
	public Resource upload(@RequestParam("applicationId") String applicationId,
			@RequestParam("allowedTypes") String allowedTypes,
			@RequestParam("fieldId") String fieldId,
			@RequestParam("fileSaveMode") String fileSaveMode,
			@RequestParam("path") String path,
			@RequestParam("actionType") String actionType,
			@RequestParam(value="files") MultipartFile[] multipartFiles) throws Exception {
		
		// 1.存放结果集并判断空
		JSONArray result = new JSONArray();
		if(multipartFiles.length > 0) {
			// 2.一次上传多个文件
			for (int i = 0; i < multipartFiles.length; i++) {
				MultipartFile multipartFile = multipartFiles[i];
				// 2.1获得上传相关参数
				String id = UUID.randomUUID().toString();
				// The extension is taken after the last dot and lower-cased, and the name is
				// rebuilt with it. For example, "Report.DOCX" becomes extension "docx" and name
				// "Report.docx". A name with no dot becomes its own lower-cased extension.
				String fileName = multipartFile.getOriginalFilename();
				
				Long size = multipartFile.getSize();
				// 2.2文件路径
				String extName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
				
				fileName = fileName.substring(0, fileName.lastIndexOf(".") + 1) + extName;
				// For example, allowedTypes "image" and extension "png" give "image/png".
				String uploadContentType = allowedTypes + "/" + extName;
				// 去掉开头的"/"
				if(path.startsWith("/")) {
					// Only one leading slash is removed. Because path itself is reassigned, the
					// stripped value carries into later loop iterations.
					path = path.substring(1);
				}
				// 2.3保存路径
				String savePath = PropertyUtil.getPath();
				String rootDir = savePath;
				// The local target directory is the storage root plus the directory UploadInfo
				// derives from the path and save mode. The year is appended as a further level.
				savePath += getUploadInfo(allowedTypes, uploadContentType, fileName, fileSaveMode, path).getFileDir();
				
				// 2.4日期为文件夹
				Calendar cal = Calendar.getInstance();
				int year=cal.get(Calendar.YEAR);
				savePath = savePath + File.separator + year;
				// A second UploadInfo is built from the same arguments and used for the FTP path,
				// the record and the response.
				UploadInfo upload = getUploadInfo(allowedTypes, uploadContentType, fileName, fileSaveMode, path);				
				// 2.5判断异常
				if (fileName.indexOf("/") >= 0 || fileName.indexOf("\\") >= 0) {
					// All three checks run before anything is written. A bad extension returns an
					// error in the middle of the loop, so files from earlier iterations stay
					// stored.
					throw new OBPMValidateException("上传的文件名称不合法！");
				}
				// Canonical paths are compared, so ".." segments in path that climb out of the
				// storage root are rejected.
				if (!isUnderRoot(rootDir, savePath)) {
					throw new OBPMValidateException("上传的文件路径不合法！");
				}
				if (isNotLegalFileExt(extName)) {
					return error(4001, "上传的文件类型不合法！", null);
				} 
				// 2.6判断是否采用FTP模式
				if (FileModeConfig.getUseFtp() && savePath.indexOf("/uploads/lib/icon/") < 0) { 
					// 2.6.1定义文件路径
					String uploadPath = upload.getFileDir() + year + "/";
					
					// 2.6.2连接FTP设置模式
					Ftp ftp = new Ftp(FileModeConfig.getHost(), FileModeConfig.getPort(), FileModeConfig.getUserName(), FileModeConfig.getPassword());
					// This branch runs only when FTP is enabled and the path is not under
					// "/uploads/lib/icon/", so icons always stay on local disk. Passive mode is
					// set before the transfer.
					ftp.setMode(FtpMode.Passive);
					
					// 2.6.3上传文件到FTP
					String destPath = (StrUtil.isEmpty(FileModeConfig.getFilePath()) ? "" : FileModeConfig.getFilePath()) + uploadPath;
					// The remote folder is the optional configured prefix plus fileDir plus the
					// year, and the remote name is the UUID with its extension.
					boolean uploadResult;
					try (InputStream in = multipartFile.getInputStream()) {
						uploadResult = ftp.upload(destPath, id + "." + extName, in);

						System.out.println(StrUtil.format("路径: {},{}", destPath, fileName));
					} finally {
						// The FTP connection is closed even when upload throws, and the input
						// stream is closed by the try-with-resources.
						IoUtil.close(ftp);
					}
					
					// The FTP branch creates no UploadVO record and queues no PDF conversion; it
					// can only fail on the upload result.
					if (!uploadResult){
					    return error(new Exception("上传失败"));
					}						
				} else {
					// 2.7文件保存路径
					File dir = new File(savePath);
					// mkdirs creates the year folder and any missing parents on the first upload.
					if(!dir.exists()) {
						dir.mkdirs();
					}
					// 2.8上传的文件信息
					File f = new File(savePath + "/" + id + "." + extName);
					f.createNewFile();
					// transferTo writes the content into the empty file that createNewFile
					// reserved under the UUID name.
					multipartFile.transferTo(f);
					
					// 2.9applicationId不为空
					if (applicationId != null && !applicationId.equals("")) {
						// 2.9.1连接业务层
						UploadProcess uploadProcess = RunTimeServiceManager.uploadProcess(applicationId);
						// A record is stored only when applicationId is non-empty. Its path is
						// relative to the storage root and matches the filePath returned below,
						// which lets deleteFile find it through the PATH column.
						UploadVO uploadVO = new UploadVO();
						uploadVO.setId(id);
						uploadVO.setName(upload.getFileName());
						uploadVO.setFieldid(fieldId);
						uploadVO.setType("." + extName);
						uploadVO.setSize(size);
						uploadVO.setModifyDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
						uploadVO.setUserid(getUser().getId());
						uploadVO.setPath(upload.getFileDir() + year + "/" + id + "." + extName);
						uploadVO.setFolderPath(upload.getFileDir());
						uploadProcess.doCreate(uploadVO);
						
						// 2.9.2转格式存值
						if (!"excelImport".equals(actionType) && isTransferToPdf(uploadVO.getType())) {
							// A conversion task is queued only for non-Excel-import actions whose
							// type isTransferToPdf accepts, such as ".docx".
							String rootPath = PropertyUtil.getPath();
							FileWriteUtil.writeKmConvertTask(rootPath, id, f.getPath());
						}
					}
				}
				
				// 3.存放结果
				JSONObject responseInfoItem = new JSONObject();
				// The returned fileName comes from UploadInfo's save name, not from the UUID name
				// used on disk.
				responseInfoItem.put("fileName", upload.getFileSaveName());
				responseInfoItem.put("filePath", upload.getFileDir() + year + "/" + id + "." + extName);
				responseInfoItem.put("fileSize", size);
				responseInfoItem.put("fileType", "." + extName);
				result.add(responseInfoItem);
			}
		}
		
		return success("ok", result);
	}
	
	/**
	 * Single-file variant that always uses FTP under the fixed folder "/uploads/item/<year>/". It
	 * skips the root-path check because the folder is fixed.
	 */
	@PostMapping("/runtime/upload/ftp")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "文件上传", notes = "文件上传")
	public Resource upload(MultipartFile multipartFile) throws Exception {
			// 1.存放结果集
			JSONArray result = new JSONArray();
			
			// 2.获得上传相关参数
			String id = UUID.randomUUID().toString();
			String fileName = multipartFile.getOriginalFilename();
			Long size = multipartFile.getSize();
			
			// 3.文件路径
			String extName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
			fileName = fileName.substring(0, fileName.lastIndexOf(".") + 1) + extName;
			
			// 4.日期为文件夹
			Calendar cal = Calendar.getInstance();
			int year=cal.get(Calendar.YEAR);
			
			// 5.判断异常
			if (fileName.indexOf("/") >= 0 || fileName.indexOf("\\") >= 0) {
				throw new OBPMValidateException("上传的文件名称不合法！");
			}
			if (isNotLegalFileExt(extName)) {
				return error(4001, "上传的文件类型不合法！", null);
			} else {
				// 5.1文件保存路径，FTP
				String uploadPath = "/uploads/item/" + year + "/" + id + "." + extName;
				// The remote path is the optional configured prefix followed by uploadPath.
				FtpUtils.bcxUploadFile(FileModeConfig.getHost(), FileModeConfig.getUserName(), FileModeConfig.getPassword(), FileModeConfig.getPort(), (StrUtil.isEmpty(FileModeConfig.getFilePath()) ? "" : FileModeConfig.getFilePath()) + uploadPath, multipartFile.getInputStream());
			}
			
			// 6.上传FTP，作为结果返回
			JSONObject responseInfoItem = new JSONObject();
			// Unlike the multi-file upload, this returns the normalised original name. The
			// filePath omits the configured FTP prefix.
			responseInfoItem.put("fileName", fileName);
			responseInfoItem.put("filePath", "/uploads/item/" + year + "/" + id + "." + extName);
			responseInfoItem.put("fileSize", size);
			responseInfoItem.put("fileType", "." + extName);
			result.add(responseInfoItem);
			
			return success("ok", result);
	}
	
	/**
	 * 根据函数参数获取上传文件信息的对象
	 * 
	 * @param allowedTypes
	 * @param uploadContentType
	 * @param fileName
	 * @param fileSaveMode
	 * @param path
	 * @return UploadInfo
	 */
	public UploadInfo getUploadInfo(String allowedTypes, String uploadContentType, String fileName, String fileSaveMode, String path) {
		
		UploadInfo uploadInfo = new UploadInfo();
		uploadInfo.setAllowedTypes(allowedTypes);
		uploadInfo.setContentType(uploadContentType);
		uploadInfo.setFileName(fileName);
		uploadInfo.setFileSaveMode(fileSaveMode);

		try {
			// If setPath throws, the stack trace is printed and the partly filled object is still
			// returned.
			uploadInfo.setPath(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return uploadInfo;
	}
	
	/**
	 * A null root becomes "", which resolves to the working directory.
	 */
	private boolean isUnderRoot(String rootPath, String targetPath) throws IOException {
		String root = new File(rootPath == null ? "" : rootPath).getCanonicalPath();
		String target = new File(targetPath).getCanonicalPath();
		// A trailing separator is added so a sibling such as "/data/root2" does not match root
		// "/data/root".
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return target.equals(root) || target.startsWith(prefix);
	}
	
	/**
	 * 判断文件类型是否是服务器或浏览器会执行的类型(jsp、class、html、svg、js 等)或者是否为空
	 * 
	 * @param fileExt
	 *            文件后缀名
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isNotLegalFileExt(String fileExt) throws Exception {
		// The comparison ignores case, so "JSP" is rejected like "jsp". A blank extension is also
		// rejected.
		String[] excludeTypes = { "jsp", "class", "jspx", "jspf", "html", "htm", "xhtml", "shtml", "svg", "js", "php", "asp", "aspx" };
		if (StringUtil.isBlank(fileExt)) {
			return true;
		}
		String fileType = fileExt;
		for (int i = 0; i < excludeTypes.length; i++) {
			String excludeType = excludeTypes[i];
			if (!StringUtil.isBlank(excludeType) && fileType.equalsIgnoreCase(excludeType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the five fields from a JSON body and returns the "datas" array from the JSON string
	 * produced by updateFileSorting.
	 */
	@PostMapping("/runtime/files/sort")
    @ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "文件排序", notes = "文件排序")
	@ApiImplicitParams(
		@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
	)
	public Resource fileSort(@RequestBody String content) throws Exception {
		// 1.创建JsonPath配置
		Configuration configuration = Configuration.defaultConfiguration();
		// With DEFAULT_PATH_LEAF_TO_NULL, a missing key reads as null instead of throwing.
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
		DocumentContext parse = JsonPath.parse(content, configuration);
		
		// 2.获取参与排序的数据
		String applicationId = parse.read("$.applicationId");
		String formId = parse.read("$.formId");
		String docId = parse.read("$.docId");
		String itemName = parse.read("$.itemName");
		String itemVal = parse.read("$.itemValue");

		// 3.进行排序
		DocumentProcess docProcess = RunTimeServiceManager
				.documentProcess(applicationId);
		String resultStr = docProcess.updateFileSorting(docId, formId,
				itemName, itemVal);

		// 4.获得结果并写入
		JSONObject jsonObject = JSONObject.fromObject(resultStr);
		JSONArray json = jsonObject.getJSONArray("datas");
		
		return success("ok", json);
	}
	
	/**
	 * Succeeds with the same message when path is blank or no record matches, so nothing is
	 * deleted in those cases.
	 */
	@DeleteMapping("/runtime/files/delete")
    @ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "删除文件", notes = "删除文件")
	@ApiImplicitParams(
		value ={
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "path", value = "文件保存路径", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "formId", value = "表单id", required = true, paramType = "query", dataType = "string")
		}
			
	)
	public Resource deleteFile(String applicationId, String docId, String path, String formId) throws Exception {
		
		if (!StringUtil.isBlank(path)) {
			// The path arrives URL-encoded and must be decoded before it can match a stored PATH
			// value.
			path = URLDecoder.decode(path, "UTF-8");
			
			// 1.建UploadProcess对文件操作
			UploadProcess uploadProcess = RunTimeServiceManager.uploadProcess(applicationId);
			UploadVO uploadVO = null;
			
			// 2.判断"_/uploads"则处理头
			if (!StringUtil.isBlank(path) && path.indexOf("_/uploads") > 0) {
				// A path that contains "_/uploads" after its first character carries the record id
				// before that marker. For example, "abc_/uploads/x/abc.pdf" gives the id "abc".
				String fileId = path.substring(0, path.indexOf("_/uploads"));
				uploadVO = uploadProcess.doView(fileId);
			} else {
				// 2.1不然直接获取文件信息
				uploadVO = uploadProcess.findByColumnName1("PATH", path);
			}

			if (uploadVO != null) {
				// 3.获得文件保存位置删文件
				String fileRealPath=PropertyUtil.getPath() + uploadVO.getPath();
				File file = new File(fileRealPath);
				// A file already missing from disk is accepted. A failed delete throws before the
				// record is removed, so the record stays.
				if(file.exists()){
					if(!file.delete())
						throw new OBPMValidateException("File("+fileRealPath+") delete failed");
				}
				uploadProcess.doRemove(uploadVO.getId());
				
				// 4.表单文档更新
				if(!StringUtil.isBlank(applicationId)) {
					DocumentProcess docProcess = RunTimeServiceManager.documentProcess(applicationId);
					if(!StringUtil.isBlank(docId)) {
						Document doc = docProcess.doView(docId);
						if(doc != null) {
							// The document is rebuilt from the current request parameters through
							// its form, then saved.
							doc = rebuildDocument(doc, getParams(), formId);
							docProcess.doUpdate(doc, false, false);
						}
					}
				}
			}
		}
		
		return success("ok", "删除成功");
	}
	
	/**
	 * 通过表单id获取表单，生成文档
	 * @param doc
	 * @param params
	 * @param formid
	 * @return
	 */
	private Document rebuildDocument(Document doc, ParamsTable params, String formid) throws Exception {
		try {
			// When the document id or the form id is blank, the document is returned unchanged.
			if (!StringUtil.isBlank(doc.getId()) && !StringUtil.isBlank(formid)) {
				FormDesignTimeService formService = DesignTimeServiceManager.formDesignTimeService();
				Form form = formService.doView(formid);
				doc = form.createDocument(doc, params, getUser());
			}
		} catch (Exception e) {
			// The exception is printed and rethrown, so callers still see the failure.
			e.printStackTrace();
			throw e;
		}
		return doc;
	}
	
	/**
	 * 验证是否需要转成PDF文件预览
	 * @param name
	 * @return
	 */
	private boolean isTransferToPdf(String name){
		name = name.toLowerCase();
		// Types that contain an image or PDF marker are not converted. For example, ".docx"
		// returns true and ".jpg" returns false. "png", "ico" and "pdf" are matched without a dot,
		// so any type containing them is excluded.
		if(name.indexOf("png")<0 && name.indexOf("ico")<0 && name.indexOf(".gif")<0 && name.indexOf(".jpg")<0
				&& name.indexOf(".jpeg")<0&& name.indexOf(".bmp")<0 && name.indexOf("pdf")<0){
			return true;
		}
		return false;
	}
		
}
