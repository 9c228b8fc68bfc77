/*
 * Carries per-upload settings and derives the target directory from the save mode and path.
 */
package cn.elnorix.runtime.dynaform.upload.ejb;

import lombok.Getter;
import lombok.Setter;

/**
 * 一次上传的参数: 允许类型、内容类型、文件名、保存模式与路径
 */
@Getter
@Setter
public class UploadInfo {

    /** 保存模式: 按 path 指定的目录保存; 其它值保存到默认目录 uploads/item */
    public static final String SAVE_MODE_PATH = "01";

    private String allowedTypes;

    private String contentType;

    private String fileName;

    private String fileSaveMode;

    private String path;

    /**
     * 相对真实路径的保存目录, 以 "/" 开头和结尾, 如 /uploads/item/
     */
    public String getFileDir() {
        // Backslashes become slashes and edge slashes are stripped, e.g. a path of \docs\ becomes
        // docs and yields /uploads/docs/, while uploads/a only gains a leading slash: /uploads/a/.
        String dir = path == null ? "" : path.replace('\\', '/').replaceAll("^/+|/+$", "");
        // Any other mode, or a path that is null or only slashes, falls back to the default
        // directory.
        if (!SAVE_MODE_PATH.equals(fileSaveMode) || dir.isEmpty()) {
            return "/uploads/item/";
        }
        return (dir.startsWith("uploads/") ? "/" : "/uploads/") + dir + "/";
    }

    /** 返回给前端显示的文件名 */
    public String getFileSaveName() {
        return fileName;
    }
}
