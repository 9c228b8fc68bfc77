package cn.elnorix.runtime.dynaform.upload.ejb;

/**
 * 上传文件记录(应用数据库表 T_UPLOAD), 实现为 UploadProcessBean, 按应用由 RunTimeServiceManager 取得
 */
public interface UploadProcess {

    void doCreate(UploadVO vo) throws Exception;

    UploadVO doView(String id) throws Exception;

    /** 按列(ID、NAME、PATH 等)的值查找第一条记录 */
    UploadVO findByColumnName1(String columnName, String value) throws Exception;

    void doRemove(String id) throws Exception;
}
