package cn.elnorix.report.examples;

import net.sf.dynamicreports.report.builder.ReportTemplateBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;

import java.awt.Color;

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;
import static net.sf.dynamicreports.report.builder.DynamicReports.stl;
import static net.sf.dynamicreports.report.builder.DynamicReports.template;

/**
 * 报表默认样式
 */
public class Templates {

    public static final StyleBuilder rootStyle = stl.style().setPadding(2);

    public static final StyleBuilder boldStyle = stl.style(rootStyle).bold();

    public static final StyleBuilder titleStyle = stl.style(boldStyle).setFontSize(16)
            .setHorizontalTextAlignment(HorizontalTextAlignment.CENTER);

    public static final StyleBuilder columnTitleStyle = stl.style(boldStyle).setBorder(stl.pen1Point())
            .setHorizontalTextAlignment(HorizontalTextAlignment.CENTER).setBackgroundColor(Color.LIGHT_GRAY);

    public static final StyleBuilder columnStyle = stl.style(rootStyle).setBorder(stl.pen1Point());

    public static final ReportTemplateBuilder reportTemplate = template()
            .setColumnStyle(columnStyle)
            .setColumnTitleStyle(columnTitleStyle)
            .highlightDetailEvenRows();

    public static ComponentBuilder<?, ?> createTitleComponent(String label) {
        return cmp.text(label).setStyle(titleStyle);
    }
}
