/*
 * Exports four report definitions as PDF, HTML and XLS and checks the text of each export. The
 * data sits in an in-memory H2 database that workspace fills. MenuTest.write records the data
 * source, application and report definitions that the engine later loads. Two tests also count H2
 * sessions around each export to check that no connection stays open.
 */
package cn.elnorix.report.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.Environment;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.report.Report;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.login.MenuTest;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** 报表导出: SQL 数据源的脚本报表, 默认样式的 JRXML 报表, 以及自带查询(REPORT_CONNECTION)的 JRXML 报表 */
@SpringBootTest
class ReportEngineTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes.
     * The rows from workspace therefore persist, and sessions() queries the same database the
     * reports use.
     */
    static final String DB = "jdbc:h2:mem:rpt;DB_CLOSE_DELAY=-1";
    /**
     * Report shell on an A4 portrait page measured in points. %s takes the body, and columnWidth
     * 555 is 595 minus the two 20-point margins.
     */
    static final String JRXML = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"r\" pageWidth=\"595\""
            + " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">%s</jasperReport>";
    /**
     * Body carrying the report's own SQL and its two fields. The detail band prints NAME=QTY for
     * each row, e.g. Apples=3.
     */
    static final String OWN_QUERY = "<queryString><![CDATA[select NAME, QTY from STOCK order by QTY]]></queryString>"
            + "<field name=\"NAME\" class=\"java.lang.String\"/><field name=\"QTY\" class=\"java.lang.Integer\"/>"
            + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[$F{NAME} + \"=\" + $F{QTY}]]></textFieldExpression></textField></band></detail>";

    @BeforeAll
    static void workspace() throws Exception {
        // Create-if-absent, then empty, then insert: repeated runs on the living database still
        // hold exactly two rows.
        try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
            c.createStatement().execute("create table if not exists STOCK(NAME varchar(20), QTY int)");
            c.createStatement().execute("delete from STOCK");
            c.createStatement().execute("insert into STOCK values ('Apples', 3), ('Pears', 7)");
        }
        // The data source uses the same H2 URL, so report SQL reads the STOCK rows.
        MenuTest.write("datasource", "{id:'rpt-ds',applicationid:'rpt-app',name:'stock',url:'" + DB + "',username:'sa',password:''}");
        MenuTest.write("application", "{id:'rpt-app',name:'Reports',type:2,datasourceId:'rpt-ds'}");
        // Shared fragment: application, SQL data source type and the data source named stock.
        String common = "applicationid:'rpt-app',dataSourceType:'DATASOURCE_TYPE_SQL',dataSourceName:'stock',";
        // Script report: rows come from the SQL, layout from a DynamicReports script with a string
        // column and an integer column.
        MenuTest.write("report", "{id:'rpt-script',name:'rpt-script'," + common + "templateType:'SCRIPT',dataSourceSqlConnectDs:'rpt-ds',"
                + "dataSourceSqlScript:\"'select NAME, QTY from STOCK order by QTY'\",scriptTemplate:\"var DR = Packages.net.sf.dynamicreports.report.builder.DynamicReports;"
                + " DR.report().columns(DR.col.column('Name', 'NAME', DR.type.stringType()), DR.col.column('Qty', 'QTY', DR.type.integerType()))\"}");
        // JRXML report with default style: an empty template plus column labels, so the engine
        // lays out Name and Qty itself.
        MenuTest.write("report", "{id:'rpt-style',name:'rpt-style'," + common + "templateType:'JRXML',jrxmlFilePath:'/reports/style.jrxml',isDefaultStyle:'1',"
                + "dataSourceSqlScript:\"'select NAME, QTY from STOCK order by QTY'\",columnInfos:[{name:'NAME',label:'Name'},{name:'QTY',label:'Qty',type:'integer'}]}");
        // Custom data source: the script returns a DRDataSource with two rows. The quantities are
        // added as strings, so both columns are string typed.
        MenuTest.write("report", "{id:'rpt-custom',name:'rpt-custom',applicationid:'rpt-app',dataSourceType:'DATASOURCE_TYPE_CUSTOM',templateType:'SCRIPT',"
                + "dataSourceSqlScript:\"var ds = new Packages.net.sf.dynamicreports.report.datasource.DRDataSource('NAME', 'QTY'); ds.add('Figs', '4'); ds.add('Plums', '9'); ds\","
                + "scriptTemplate:\"var DR = Packages.net.sf.dynamicreports.report.builder.DynamicReports;"
                + " DR.report().columns(DR.col.column('Name', 'NAME', DR.type.stringType()), DR.col.column('Qty', 'QTY', DR.type.stringType()))\"}");
        // JRXML report without default style, whose template has to carry its own query.
        MenuTest.write("report", "{id:'rpt-own',name:'rpt-own'," + common + "templateType:'JRXML',jrxmlFilePath:'/reports/own.jrxml',isDefaultStyle:'0'}");
        // Deletes earlier export output so files from a previous run cannot satisfy the checks.
        org.springframework.util.FileSystemUtils.deleteRecursively(new File(Environment.getInstance().getRealPath("/uploads/reports")));
        File dir = new File(Environment.getInstance().getRealPath("/reports"));
        dir.mkdirs();
        // Templates are written under the real path of /reports, matching each definition's
        // jrxmlFilePath.
        Files.writeString(new File(dir, "style.jrxml").toPath(), String.format(JRXML, ""));
        Files.writeString(new File(dir, "own.jrxml").toPath(), String.format(JRXML, OWN_QUERY));
    }

    /**
     * Runs all three exports of one report and returns their text in the order PDF, HTML, XLS.
     * Each export returns a path, which getRealPath turns into a file.
     */
    private static String[] export(String reportId) throws Exception {
        Report report = DesignTimeServiceManager.reportDesignTimeService().doView(reportId);
        WebUser user = new WebUser(new UserVO());
        user.setSessionid("rpt-session");
        ReportEngine engine = ReportEngine.getInstance();
        Environment env = Environment.getInstance();
        String pdf, html, xls;
        try (PDDocument doc = PDDocument.load(new File(env.getRealPath(engine.exportPdf(report, new ParamsTable(), user))))) {
            pdf = new PDFTextStripper().getText(doc);
        }
        html = Files.readString(new File(env.getRealPath(engine.exportHtml(report, new ParamsTable(), user))).toPath());
        // HSSF reads the file, so the Excel export must be in the binary .xls format.
        try (HSSFWorkbook wb = new HSSFWorkbook(Files.newInputStream(new File(env.getRealPath(engine.exportExcel(report, new ParamsTable(), user))).toPath()))) {
            ExcelExtractor extractor = new ExcelExtractor(wb);
            xls = extractor.getText();
        }
        return new String[] {pdf, html, xls};
    }

    private static int sessions() throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** 每种格式导出前后, 报表库上打开的会话数相同 */
    private static void assertExportsCloseTheirConnections(String reportId) throws Exception {
        Report report = DesignTimeServiceManager.reportDesignTimeService().doView(reportId);
        WebUser user = new WebUser(new UserVO());
        user.setSessionid("rpt-session");
        ReportEngine engine = ReportEngine.getInstance();
        // Each format is checked on its own, so a leak points to the export that left a session
        // open.
        for (Callable<String> export : List.<Callable<String>>of(() -> engine.exportPdf(report, new ParamsTable(), user),
                () -> engine.exportHtml(report, new ParamsTable(), user), () -> engine.exportExcel(report, new ParamsTable(), user))) {
            int before = sessions();
            export.call();
            assertEquals(before, sessions());
        }
    }

    @Test
    void scriptReportOverCustomDataSourceExportsItsRows() throws Exception {
        for (String out : export("rpt-custom")) {
            // (?s) lets . match line breaks. Rows appear in the order they were added to the data
            // source.
            assertTrue(out.matches("(?s).*Figs.*4.*Plums.*9.*"), out);
        }
    }

    @Test
    void scriptReportOverSqlDataSourceClosesItsConnection() throws Exception {
        assertExportsCloseTheirConnections("rpt-script");
    }

    @Test
    void jrxmlReportWithoutDefaultStyleClosesItsConnection() throws Exception {
        assertExportsCloseTheirConnections("rpt-own");
    }

    @Test
    void scriptReportOverSqlDataSourceExportsItsRows() throws Exception {
        for (String out : export("rpt-script")) {
            // order by QTY puts Apples (3) before Pears (7).
            assertTrue(out.matches("(?s).*Apples.*3.*Pears.*7.*"), out);
        }
    }

    @Test
    void jrxmlReportWithDefaultStyleExportsItsRows() throws Exception {
        for (String out : export("rpt-style")) {
            // With default style, the report name and the column labels come before the rows.
            assertTrue(out.matches("(?s).*rpt-style.*Name.*Apples.*3.*Pears.*7.*"), out);
        }
    }

    @Test
    void jrxmlReportWithoutDefaultStyleRunsItsOwnQuery() throws Exception {
        for (String out : export("rpt-own")) {
            // The text comes from the template's own expression, which joins name and quantity
            // with =.
            assertTrue(out.contains("Apples=3") && out.contains("Pears=7"), out);
        }
    }
}
