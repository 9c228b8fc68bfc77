/*
 * Writes a small key=value task file for an uploaded file, naming the source path and the PDF path
 * the conversion should produce.
 */
package cn.elnorix.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件转换任务: 待转为 PDF 预览的上传文件, 每个写一个任务文件给转换服务
 */
public class FileWriteUtil {

    /**
     * 在 rootPath/uploads/kmconvert/ 下写 id.task: 源文件与目标 PDF(同目录 swf/id.pdf,
     * 即预览与水印下载读取的位置)
     */
    public static void writeKmConvertTask(String rootPath, String id, String filePath) throws IOException {
        File source = new File(filePath);
        // The PDF goes in a swf folder beside the source. For example, /data/a/doc.docx with id 7
        // gives /data/a/swf/7.pdf.
        File pdf = new File(new File(source.getParentFile(), "swf"), id + ".pdf");
        File task = new File(rootPath + "/uploads/kmconvert", id + ".task");
        // Creates the task folder if it is missing. Files.write then replaces any task file that
        // already has the same id.
        task.getParentFile().mkdirs();
        String content = "id=" + id + "\ninputFilePath=" + source.getPath() + "\noutputFilePath=" + pdf.getPath() + "\n";
        Files.write(task.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
