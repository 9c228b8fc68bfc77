/*
 * Upload record mirroring the T_UPLOAD columns; id and applicationid are inherited, and
 * UploadProcessBean fills every field when reading a row.
 */
package cn.elnorix.runtime.dynaform.upload.ejb;

import cn.elnorix.common.model.ValueObject;

import lombok.Getter;
import lombok.Setter;

/**
 * 上传文件记录(应用数据库表 T_UPLOAD)
 */
@Getter
@Setter
public class UploadVO extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String name;

    private String fieldid;

    /** 扩展名, 如 ".pdf" */
    private String type;

    private Long size;

    private String modifyDate;

    private String userid;

    /** 相对真实路径的文件路径, 如 /uploads/item/2024/id.pdf */
    private String path;

    private String folderPath;
}
