/*
 * JasperReports bean collection source that only forwards its constructor, giving subreport data a
 * type of its own.
 */
package cn.elnorix.runtime.report.model;

import java.util.Collection;

/**
 * 子报表数据(REPORT_DATA 参数)
 */
public class JRBeanCollectionDataSource extends net.sf.jasperreports.engine.data.JRBeanCollectionDataSource {

    public JRBeanCollectionDataSource(Collection<?> beanCollection, boolean isUseFieldDescription) {
        super(beanCollection, isUseFieldDescription);
    }
}
