package cn.elnorix.conf;

import cn.elnorix.common.util.PropertyUtil;

/**
 * 文件存储模式: file.mode.ftp=true 时上传文件存放在 FTP 服务器(ftp.* 配置)上
 */
public class FileModeConfig {

    public static boolean getUseFtp() {
        return Boolean.parseBoolean(PropertyUtil.get("file.mode.ftp"));
    }

    public static String getHost() {
        return PropertyUtil.get("ftp.host");
    }

    public static int getPort() {
        String port = PropertyUtil.get("ftp.port");
        return port == null || port.isEmpty() ? 21 : Integer.parseInt(port.trim());
    }

    public static String getUserName() {
        return PropertyUtil.get("ftp.username");
    }

    public static String getPassword() {
        return PropertyUtil.get("ftp.password");
    }

    /** FTP 服务器上的根目录前缀, 可为空 */
    public static String getFilePath() {
        return PropertyUtil.get("ftp.filepath");
    }
}
