/*
 * Static entry points that get per-application runtime process objects from ProcessFactory.
 * Checked factory exceptions are rethrown as IllegalStateException, so callers need no throws
 * clause.
 */
package cn.elnorix.runtime.common.service;

import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.upload.ejb.UploadProcess;
import cn.elnorix.util.ProcessFactory;

/**
 * 按应用取得运行时业务对象
 */
public class RunTimeServiceManager {

    public static DocumentProcess documentProcess(String applicationId) {
        return create(DocumentProcess.class, applicationId);
    }

    public static UploadProcess uploadProcess(String applicationId) {
        return create(UploadProcess.class, applicationId);
    }

    private static <T> T create(Class<T> iface, String applicationId) {
        try {
            return ProcessFactory.createRuntimeProcess(iface, applicationId);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
