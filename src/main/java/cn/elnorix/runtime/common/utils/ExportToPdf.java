/*
 * Wraps a document's HTML body in a minimal UTF-8 page and writes it to a file named after the
 * document id under uploads/pdf in the program path. It then asks the KMS Feign client, taken from
 * the Spring context, to convert that file to a PDF next to it.
 */
package cn.elnorix.runtime.common.utils;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.model.activity.ActionContent;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.activity.ActivityResult;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.SpringApplicationContextUtil;
import cn.elnorix.runtime.common.feign.service.KmsFeignService;
import cn.elnorix.runtime.dynaform.document.ejb.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 导出 pdf 按钮: 把页面的 html 写到 uploads/pdf 下, 再由 kms 服务转为 pdf
 */
public class ExportToPdf {

    private final Activity activity;

    public ExportToPdf(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return 结果数据为 pdf 的路径(相对程序真实路径)
     */
    public ActivityResult doProcess(ActionContent action, Document doc, IUser user, String htmlBody) throws Exception {
        String name = "/uploads/pdf/" + doc.getId();
        File html = new File(PropertyUtil.getPath() + name + ".html");
        html.getParentFile().mkdirs();
        // A null body gives an empty page body instead of the text "null".
        String page = "<html><head><meta charset=\"UTF-8\"/><title>" + doc.getFormname() + "</title></head><body>"
                + (htmlBody == null ? "" : htmlBody) + "</body></html>";
        Files.write(html.toPath(), page.getBytes(StandardCharsets.UTF_8));
        KmsFeignService kms = (KmsFeignService) SpringApplicationContextUtil.getBean(KmsFeignService.class);
        kms.htmlConvertPdf(html.getAbsolutePath(), PropertyUtil.getPath() + name + ".pdf");
        // Returns the path relative to the program path, for example /uploads/pdf/abc.pdf for id
        // abc, not the absolute path given to the converter.
        return new ActivityResult(name + ".pdf");
    }
}
