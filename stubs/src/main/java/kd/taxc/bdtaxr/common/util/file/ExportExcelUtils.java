// Stand-in for the tax base module's Excel export: writes the sheets (header from @ExcelProperty, one line per row) as
// an .xlsx workbook (Office Open XML, inline strings) into a temporary file.
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;

public class ExportExcelUtils {

    public static File exportExcelWithMultipleSheet(List<MultipleSheetPropety> sheets, Object options) {
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        try {
            File file = File.createTempFile("export", ".xlsx");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                StringBuilder types = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                        + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                        + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                        + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>");
                StringBuilder book = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                        + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>");
                StringBuilder rels = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
                for (int i = 1; i <= sheets.size(); i++) {
                    MultipleSheetPropety sheet = sheets.get(i - 1);
                    String name = sheet.getSheet() != null && sheet.getSheet().getSheetName() != null ? sheet.getSheet().getSheetName() : "Sheet" + i;
                    types.append("<Override PartName=\"/xl/worksheets/sheet").append(i)
                            .append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
                    book.append("<sheet name=\"").append(escape(name)).append("\" sheetId=\"").append(i).append("\" r:id=\"rId").append(i).append("\"/>");
                    rels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet")
                            .append(i).append(".xml\"/>");
                    put(zip, "xl/worksheets/sheet" + i + ".xml", sheetXml(sheet.getData()));
                }
                put(zip, "[Content_Types].xml", types.append("</Types>").toString());
                put(zip, "_rels/.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                        + "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
                put(zip, "xl/workbook.xml", book.append("</sheets></workbook>").toString());
                put(zip, "xl/_rels/workbook.xml.rels", rels.append("</Relationships>").toString());
            }
            return file;
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sheetXml(List<? extends BaseRowModel> rows) throws IllegalAccessException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        if (rows != null && !rows.isEmpty()) {
            List<Field> columns = new ArrayList<>();
            for (Class<?> c = rows.get(0).getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getAnnotation(ExcelProperty.class) != null) {
                        field.setAccessible(true);
                        columns.add(field);
                    }
                }
            }
            columns.sort(Comparator.comparingInt(f -> f.getAnnotation(ExcelProperty.class).index()));
            List<String> header = new ArrayList<>();
            columns.forEach(f -> header.add(f.getAnnotation(ExcelProperty.class).value()[0]));
            row(xml, header);
            for (BaseRowModel model : rows) {
                List<String> cells = new ArrayList<>();
                for (Field field : columns) {
                    Object value = field.get(model);
                    cells.add(value == null ? "" : value.toString());
                }
                row(xml, cells);
            }
        }
        return xml.append("</sheetData></worksheet>").toString();
    }

    private static void row(StringBuilder xml, List<String> cells) {
        xml.append("<row>");
        for (String cell : cells) {
            xml.append("<c t=\"inlineStr\"><is><t>").append(escape(cell)).append("</t></is></c>");
        }
        xml.append("</row>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
