// Stand-in for the tax base module's declaration export: the stored cells of a declaration (one record per template
// table row, sbbid/ewblxh) and a one-sheet xlsx of them (cell key, value).
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;

public class TemplateShowUtils {

    public static Map<String, String> queryData(String templateType, Object declareId, String separator) {
        Map<String, String> values = new LinkedHashMap<>();
        DynamicObject head = BusinessDataServiceHelper.loadSingle(declareId, "tcvat_zzs_declare_list");
        DynamicObject template = head.get("templateid") == null ? null : TemplateEngine.loadTemplate(head.getLong("templateid"));
        if (template == null) {
            template = TemplateEngine.findTemplate(templateType, head.getDate("skssqq"), head.getDate("skssqz"));
        }
        Set<String> tables = new LinkedHashSet<>();
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject cell : template.getDynamicObjectCollection("cellentity")) {
            String[] parts = cell.getString("cellkey").split("#");
            tables.add(parts[0]);
            fields.add(parts[0] + "#" + parts[parts.length - 1]);
        }
        for (String table : tables) {
            for (DynamicObject row : BusinessDataServiceHelper.load(table, "id", new QFilter[]{new QFilter("sbbid", "=", declareId)})) {
                DynamicObject full = BusinessDataServiceHelper.loadSingle(row.getPkValue(), table);
                for (String field : fields) {
                    String[] tf = field.split("#");
                    if (tf[0].equals(table)) {
                        Object v = full.get(tf[1]);
                        values.put(table + separator + full.get("ewblxh") + separator + tf[1], v == null ? "" : v.toString());
                    }
                }
            }
        }
        return values;
    }

    public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> values) {
        StringBuilder rows = new StringBuilder();
        int r = 1;
        rows.append(row(r++, template.getString("number"), template.getString("name")));
        for (Map.Entry<String, String> e : values.entrySet()) {
            rows.append(row(r++, e.getKey(), e.getValue()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "[Content_Types].xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/><Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>");
            put(zip, "_rels/.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
            put(zip, "xl/workbook.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Sheet1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
            put(zip, "xl/worksheets/sheet1.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>" + rows + "</sheetData></worksheet>");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static String row(int r, String a, String b) {
        return "<row r=\"" + r + "\"><c r=\"A" + r + "\" t=\"inlineStr\"><is><t>" + xml(a) + "</t></is></c><c r=\"B" + r
                + "\" t=\"inlineStr\"><is><t>" + xml(b) + "</t></is></c></row>";
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
