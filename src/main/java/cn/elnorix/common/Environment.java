/*
 * Process-wide singleton for paths: it resolves the design-time workspace directory from
 * configuration and turns relative paths into real ones. It also holds a static, thread-safe map
 * from role id to permitted resource ids, which callers fill and clear.
 */
package cn.elnorix.common;

import cn.elnorix.common.util.PropertyUtil;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 运行环境: 设计时工作空间与程序真实路径
 */
public class Environment {

    private static final Environment INSTANCE = new Environment();

    private String applicationRealPath;

    /** 权限表: 角色 id → 有权限的资源 id */
    private static final Map<String, Set<String>> PERMISSION_MAP = new ConcurrentHashMap<>();

    public static Map<String, Set<String>> getPermissionMap() {
        return PERMISSION_MAP;
    }

    public static void cleanPermissionMap() {
        PERMISSION_MAP.clear();
    }

    public static Environment getInstance() {
        return INSTANCE;
    }

    /**
     * 设计时工作空间根目录(配置项 workspace.path)
     */
    public String getWorkspaceRootPath() {
        String path = PropertyUtil.get("workspace.path");
        // Without the setting, workspace is resolved against the process's working directory.
        return new File(path == null ? "workspace" : path).getAbsolutePath();
    }

    public void setApplicationRealPath(String applicationRealPath) {
        this.applicationRealPath = applicationRealPath;
    }

    /**
     * 把相对于程序根目录的路径转为真实路径
     */
    public String getRealPath(String path) {
        // An explicitly set real path takes precedence over the configured one; for example, root
        // /opt/app and path WEB-INF give /opt/app/WEB-INF.
        String root = applicationRealPath != null ? applicationRealPath : PropertyUtil.getPath();
        return new File(root, path).getAbsolutePath();
    }

    public String getEncoding() {
        return "UTF-8";
    }
}
