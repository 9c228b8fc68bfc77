/*
 * Downloads and uploads single files over FTP in passive mode. Each call opens its own connection
 * and closes it through try-with-resources.
 */
package cn.elnorix.util.ftp;

import cn.hutool.extra.ftp.Ftp;
import cn.hutool.extra.ftp.FtpMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * FTP 上传下载(被动模式)
 */
public class FtpUtils {

    private static Ftp connect(String host, String userName, String password, int port) {
        Ftp ftp = new Ftp(host, port, userName, password);
        ftp.setMode(FtpMode.Passive);
        return ftp;
    }

    /**
     * 把 FTP 上 remoteDir 目录下的 fileName 下载到本地 localDir 目录, 返回本地文件
     */
    public static File downloadFile(String host, String userName, String password, int port,
                                    String remoteDir, String localDir, String fileName) throws IOException {
        try (Ftp ftp = connect(host, userName, password, port)) {
            // remoteDir is joined to fileName with no separator, so it must end with /: remoteDir
            // /in/ and file a.txt checks /in/a.txt.
            if (!ftp.existFile(remoteDir + fileName)) {
                throw new FileNotFoundException("FTP: " + remoteDir + fileName);
            }
            File file = new File(localDir, fileName);
            // Creates localDir when it does not exist yet.
            file.getParentFile().mkdirs();
            ftp.download(remoteDir, fileName, file);
            return file;
        }
    }

    /**
     * 把输入流上传到 FTP 的 remotePath(含文件名), 目录不存在时创建
     */
    public static boolean bcxUploadFile(String host, String userName, String password, int port,
                                        String remotePath, InputStream input) throws IOException {
        // Splits at the last slash, so /out/docs/a.pdf uploads a.pdf into /out/docs/; with no
        // slash, index -1 gives an empty directory and the whole path as the name.
        int index = remotePath.lastIndexOf("/");
        // The caller's stream is closed here as well, whether the upload succeeds or not.
        try (Ftp ftp = connect(host, userName, password, port); InputStream in = input) {
            return ftp.upload(remotePath.substring(0, index + 1), remotePath.substring(index + 1), in);
        }
    }
}
