/*
 * Serves files under the uploads directory: one endpoint reports whether a file exists and the
 * other streams it to the browser as an attachment. Both take the "filepath" parameter, require it
 * to start with "/uploads/", URL-decode it as ISO-8859-1, reject any ".." and append it to
 * PropertyUtil.getPath(). A path that FileEncryptAndDecrypt.isEncrypt flags is replaced by
 * FileEncryptAndDecrypt.encrypt's result before the file is looked up. The download can first copy
 * the file from an FTP server into uploads/temp, can swap in a watermarked copy of a pre-built
 * PDF, and picks the filename encoding from the user agent.
 */
package cn.elnorix.runtime.common.controller;

import cn.hutool.core.util.StrUtil;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.conf.FileModeConfig;
import cn.elnorix.util.FileEncryptAndDecrypt;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.util.ftp.FtpUtils;

import com.itextpdf.kernel.color.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.WriterProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.extgstate.PdfExtGState;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Api(tags = "下载模块")
@Component
@RequestMapping(path = "/api/runtime", produces = "application/json;charset=UTF-8")
public class DownloadController extends AbstractRuntimeController {
    /**
     * The download endpoint writes its headers and body through this injected response rather than
     * a method parameter.
     */
    @Autowired
    private HttpServletResponse httpResponse;

    @GetMapping("/file/isFileExisted")
    @ApiOperation(value = "校验文件", notes = "校验文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "filename", value = "文件名", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "filepath", value = "文件相对路径", required = true, paramType = "query", dataType = "string")
    })
    public Resource isFileExisted(){
        ParamsTable params = this.getParams();
        String encoding = "ISO-8859-1";

        String filepath = params.getParameterAsString("filepath");
        // The prefix is checked on the raw, still-encoded text, while the ".." check below runs
        // after decoding, so it also catches "%2E%2E".
        if (!filepath.startsWith("/uploads/")) {
            return new Resource(500, "文件类型不合法！", null);
        }
        try {
            filepath = URLDecoder.decode(filepath, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new Resource(500, "编码类型错误！", null);
        }
        // 解码后的路径不允许跳出上传目录
        if (filepath.contains("..")) {
            return new Resource(500, "文件类型不合法！", null);
        }
        String realPath = PropertyUtil.getPath();
        String realFilePath = realPath + filepath;
        // Encrypted files are stored under the path that encrypt() returns, so the existence check
        // has to look at that stored name.
        if (FileEncryptAndDecrypt.isEncrypt(realFilePath)) {
            realFilePath = FileEncryptAndDecrypt.encrypt(realFilePath);
        }
        File file = new File(realFilePath);
        if (!file.exists()){
            return new Resource(500, "文件不存在！", null);
        }
        // The Resource codes are 200 when the file is found and 500 for every rejection or miss.
        return new Resource(200, "文件存在！", null);
    }

    @RequestMapping("/file/download")
    @ApiOperation(value = "文件下载", notes = "文件下载")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "filename", value = "文件名", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "filepath", value = "文件相对路径", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "watermarkStr", value = "水印名", required = true, paramType = "query", dataType = "string")
    })
    public void doFileDownload() {
        // These are declared outside the try so that the finally block can close them on every
        // exit path.
        OutputStream os = null;
        BufferedInputStream reader = null;

        try {
            // tempFile is set only for an FTP copy, which is deleted right after sending; isTemp
            // marks a watermarked PDF, which is deleted at JVM exit.
            File tempFile = null;
            boolean isTemp = false;

            ParamsTable params = this.getParams();
            HttpServletResponse response = this.httpResponse;
            String encoding = "ISO-8859-1";

            String filename = params.getParameterAsString("filename");
            String filepath = params.getParameterAsString("filepath");
            String watermarkStr = params.getParameterAsString("watermarkStr");
            if (!filepath.startsWith("/uploads/")) {
                response.getWriter().print("Error: file illegal!");
                return;
            }

            // An invalid escape here throws into the generic catch, and the response gets no body.
            filepath = URLDecoder.decode(filepath, encoding);
            // 解码后的路径不允许跳出上传目录
            if (filepath.contains("..")) {
                response.getWriter().print("Error: file illegal!");
                return;
            }

            String realPath = PropertyUtil.getPath();
            String realFilePath = realPath + filepath;

            // Module icons and files already under uploads/temp are always read from local disk.
            // For "/uploads/a/b.doc" the remote directory is the configured base (or "") plus
            // "/uploads/a/", and the file is "b.doc".
            if (FileModeConfig.getUseFtp()) {
                if (filepath.indexOf("/uploads/lib/icon/") < 0 && filepath.indexOf("/uploads/temp/") < 0) {//模块图标不能放置云盘
                    try {
                        String filePath = filepath.substring(0, filepath.lastIndexOf("/") + 1);
                        String fileName = filepath.substring(filepath.lastIndexOf("/") + 1);// 路径中的文件名
                        String tempPath = PropertyUtil.getPath() + "/uploads/temp/";// 临时文件的存放路径
                        tempFile = FtpUtils.downloadFile(// 从云盘中下载文件到本地项目用于数据处理
                                FileModeConfig.getHost(),
                                FileModeConfig.getUserName(),
                                FileModeConfig.getPassword(),
                                FileModeConfig.getPort(),
                                (StrUtil.isEmpty(FileModeConfig.getFilePath())? "" : FileModeConfig.getFilePath()) + filePath,
                                tempPath,
                                fileName
                        );
                        realFilePath = tempFile.getPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Backslashes become "/" because generatedWatermarkPdf splits the path on "/" only.
            realFilePath = realFilePath.replaceAll("\\\\", "/").replace("\\", "/");

            if (!StringUtil.isBlank(watermarkStr)) {
                String pdfRealPath = generatedWatermarkPdf(realFilePath, watermarkStr);
                // A null result means there is no pre-built PDF, so the original file is sent
                // under its original name with no watermark.
                if (pdfRealPath != null) {
                    isTemp = true;
                    realFilePath = pdfRealPath;
                    // The name is cut at the first dot, so "report.v2.doc" is sent as
                    // "report.pdf".
                    int dotIndex = filename.indexOf(".");
                    String fileNameWithoutType = dotIndex < 0 ? filename : filename.substring(0, dotIndex);
                    filename =  fileNameWithoutType + ".pdf";
                }
            }
            // The encryption check runs after the watermark step, so it applies to whichever file
            // is actually sent.
            if (FileEncryptAndDecrypt.isEncrypt(realFilePath)) {
                realFilePath = FileEncryptAndDecrypt.encrypt(realFilePath);
            }

            File file = new File(realFilePath);
            if (!file.exists()) {
                response.getWriter().print("找不到指定文件");
                response.getWriter().close();
                return;
            }
            // Firefox gets a MIME "B" (base64) encoded name, and Trident/MSIE and Edge get URL
            // encoding, which turns spaces into "+". Any other agent, or a missing header, gets
            // the UTF-8 bytes reread as ISO-8859-1. The Edge test needs "EDGE" after the first
            // character and runs only after the Trident/MSIE test.
            String agent = request.getHeader("USER-AGENT");
            response.setContentType("application/force-download");
            if (null != agent) {
                if (-1 != agent.indexOf("Firefox")) {
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + MimeUtility.encodeText(filename, "UTF-8", "B") + "\"");
                } else if (-1 != agent.indexOf("Trident") || -1 != agent.indexOf("MSIE")) {
                    filename = URLEncoder.encode(filename, "UTF8");
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");
                } else if (agent.toUpperCase().indexOf("EDGE") > 0) {
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + URLEncoder.encode(filename, "UTF-8") + "\"");
                } else {
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + new String(filename.getBytes("UTF-8"), "iso-8859-1") + "\"");
                }
            }else{
                response.setHeader("Content-Disposition", "attachment;filename=\"" + new String(filename.getBytes("UTF-8"), "iso-8859-1") + "\"");
            }

            os = response.getOutputStream();
            reader = new BufferedInputStream(new FileInputStream(file));
            // The whole file is streamed to the client and nothing is buffered in memory.
            IOUtils.copy(reader, os);
            // The FTP copy is deleted once sent; deleteOnExit only removes the watermarked PDF when
            // the JVM exits.
            if (tempFile != null) {
                // The reader is closed before delete() so that the file handle is released; the
                // finally block then closes it again without harm.
                reader.close();
                tempFile.delete(); //发送后删除临时文件
            }
            if (isTemp) {
                file.deleteOnExit();
            }
        } catch (IOException e) {
            // Failures are only printed, so the client may get a partial or empty body.
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null unless a pre-built PDF exists in a sibling "swf" folder. Example: ".../a/b.doc"
     * needs ".../a/swf/b.pdf", and the output goes to ".../a/swf/watermark/b.pdf". A name without a
     * dot is taken whole: ".../a/b" needs ".../a/swf/b.pdf".
     */
    private String generatedWatermarkPdf(String realFilePath, String waterMarkStr) throws Exception {
        // The result keeps its leading slash, for example "/b.doc". The dot must come after index
        // 0, and fileName drops the slash and the extension to give "b".
        String file = realFilePath.substring(realFilePath.lastIndexOf("/"), realFilePath.length());
        String fileName = file.substring(1, file.lastIndexOf(".") > 0 ? file.lastIndexOf(".") : file.length());

        String pdfFileName = "/swf/" + fileName + ".pdf";

        String pdfFilePath = realFilePath.replace(file, pdfFileName);

        if (!new File(pdfFilePath).exists()) {
            return null;
        }

        // The directory part is cut at "/" but joined with File.separator, so on Windows the
        // result holds both kinds of separator.
        String swfPath = pdfFilePath.substring(0, pdfFilePath.lastIndexOf("/")) + File.separator + "watermark" + File.separator;

        File saveFile = new File(swfPath);

        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }

        String pdfNameWithWaterMark = fileName + ".pdf";
        String pdfPathWithWaterMark = swfPath + pdfNameWithWaterMark;
        File pdfFileWithWaterMark = new File(pdfPathWithWaterMark);
        // An existing watermarked copy is reused as it is, so the watermark text only matters the
        // first time a given PDF is built.
        if (pdfFileWithWaterMark.exists()) {
            return pdfPathWithWaterMark;
        }
        // The stamped PDF is built fully in memory and then written to disk in one step. It
        // carries standard encryption with null user and owner passwords and the flag values
        // below.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        WriterProperties props = new WriterProperties().setStandardEncryption
                (null, null, 2052, 10);
        PdfReader reader = new PdfReader(pdfFilePath);
        PdfWriter writer = new PdfWriter(baos, props);
        PdfDocument pdfDoc = new PdfDocument(reader, writer);
        Document doc = new Document(pdfDoc);
        Paragraph p = null;
        if (!StringUtil.isBlank(waterMarkStr)) {
            // Uses an Adobe CJK font with a horizontal UCS-2 CMap, not embedded, so that Chinese
            // watermark text can render; the text is 30 pt, gray, at 0.4 opacity.
            PdfFont font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H", false);
            p = new Paragraph(waterMarkStr).setFont(font).setFontSize(30).setFontColor(Color.GRAY).setOpacity(new Float(0.4));
        }

        int n = pdfDoc.getNumberOfPages();
        // One empty graphics-state object is shared by every watermark placement on every page.
        PdfExtGState gs1 = new PdfExtGState();

        // iText page numbers start at 1, so the loop runs up to n inclusive.
        for (int i = 1; i <= n; i++) {
            PdfPage pdfPage = pdfDoc.getPage(i);
            Rectangle pagesize = pdfPage.getPageSizeWithRotation();
            pdfPage.setIgnorePageRotationForContent(true);

            int xCount = 3;
            int yCount = 4;

            // For a page whose lower-left corner is at the origin, these sums are the width and
            // the height. For A4 (595×842) the column step is 198 and the line step is 210, since
            // the int cast is applied before the division.
            float x = pagesize.getLeft() + pagesize.getRight();
            float y = pagesize.getTop() + pagesize.getBottom();

            int line = (int) y / yCount;
            int cloumn = (int) x / xCount;

            // 按网格在页面内铺设水印
            for (int lineTemp = 1; lineTemp < yCount; lineTemp++) {
                for (int cloumnTemp = 1; cloumnTemp < xCount; cloumnTemp++) {
                    addWatermarkPlace(doc, p, gs1, pagesize, i, pdfPage, cloumn * cloumnTemp, line * lineTemp);
                }
            }
        }
        // Closing the document finishes the encrypted PDF in baos; it must happen before baos is
        // written out.
        doc.close();

        FileOutputStream fos2 = new FileOutputStream(pdfFileWithWaterMark);
        if (baos != null) {
            baos.writeTo(fos2);
            baos.flush();
            baos.close();
            fos2.flush();
            fos2.close();
        }
        return pdfPathWithWaterMark;
    }

    /**
     * Opens a canvas on a new content stream placed before the page's existing content, wraps it
     * in save and restore with gs1 applied, and draws the text through the layout Document rather
     * than through this canvas. The text is placed on page i, centered horizontally, with its top
     * edge at (x, y) and rotated 0.3 radians.
     */
    private void addWatermarkPlace(Document doc, Paragraph p, PdfExtGState gs1, Rectangle pagesize, int i, PdfPage pdfPage, int xAxie, int yAxie) {
        float x = xAxie;
        float y = yAxie;
        PdfCanvas over = new PdfCanvas(pdfPage.newContentStreamBefore(), pdfPage.getResources(), pdfPage.getDocument());
        over.saveState();

        over.setExtGState(gs1);
        if (p != null) {
            doc.showTextAligned(p, x, y, i, TextAlignment.CENTER, VerticalAlignment.TOP, (float) 0.3);
        }

        over.restoreState();
    }

}
