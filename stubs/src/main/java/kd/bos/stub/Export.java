// Part of the platform stand-in: a list's export workbook, as the import template lays it out.
package kd.bos.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Row 0 names each block ("单据头#entity", "分录#entry"), row 2 holds the field keys (a reference as
 * "key.number"), row 3 their names, and data starts at row 4: a bill's header on its first line, each entry
 * row on its own line, and the sub-entry rows of an entry row from that line down, one line each.
 */
public final class Export {

    private Export() {
    }

    /** A block of columns: the header (entry null) or an entry, with its fields. */
    private static final class Block {
        final String entry;
        final List<String> fields = new ArrayList<>();
        int start;

        Block(String entry) {
            this.entry = entry;
        }
    }

    public static File write(List<DynamicObject> bills, DynamicObjectType type, String fileName, List<String> fields) {
        // the workbook library logs through log4j; without a logging backend it would complain
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Map<String, Block> blocks = new LinkedHashMap<>();
        for (String f : fields) {
            String key = f.substring(f.lastIndexOf('.') + 1);
            List<String> path = Meta.entryPath(type, key);
            String entry = path == null || path.isEmpty() ? null : path.get(path.size() - 1);
            blocks.computeIfAbsent(String.valueOf(entry), k -> new Block(entry)).fields.add(key);
        }
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            Row marks = sheet.createRow(0);
            Row keys = sheet.createRow(2);
            Row names = sheet.createRow(3);
            int col = 0;
            for (Block b : blocks.values()) {
                b.start = col;
                marks.createCell(col).setCellValue((b.entry == null ? "单据头#" + type.getName() : "分录#" + b.entry));
                for (String f : b.fields) {
                    IDataEntityProperty p = Meta.findProperty(type, f);
                    keys.createCell(col).setCellValue(p instanceof BasedataProp ? f + ".number" : f);
                    names.createCell(col++).setCellValue(((DynamicProperty) p).getDisplayName());
                }
            }
            int line = 4;
            for (DynamicObject bill : bills) {
                line = writeObject(sheet, line, bill, blocks);
            }
            File file = Files.createTempDirectory("export").resolve(fileName).toFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes an object's block and, below it, its entries' rows; returns the next free line. */
    private static int writeObject(Sheet sheet, int line, DynamicObject obj, Map<String, Block> blocks) {
        Block own = blocks.get(obj.getParent() == null ? "null" : obj.getDataEntityType().getName());
        if (own != null) {
            Row row = sheet.getRow(line) == null ? sheet.createRow(line) : sheet.getRow(line);
            for (int i = 0; i < own.fields.size(); i++) {
                cell(row, own.start + i, obj.get(own.fields.get(i)));
            }
        }
        int end = line + 1;
        boolean sub = false;
        for (Block b : blocks.values()) {
            if (b.entry != null && obj.getDataEntityType().getProperty(b.entry) != null) {
                int at = line;
                sub = true;
                for (DynamicObject child : obj.getDynamicObjectCollection(b.entry)) {
                    at = writeObject(sheet, at, child, blocks);
                }
                end = Math.max(end, at);
            }
        }
        return sub || own != null ? end : line;
    }

    private static void cell(Row row, int col, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("number");
        }
        if (Values.isEmpty(v)) {
            return;
        }
        if (v instanceof BigDecimal || v instanceof Integer || v instanceof Long) {
            row.createCell(col, CellType.NUMERIC).setCellValue(Values.toBigDecimal(v).doubleValue());
        } else {
            row.createCell(col).setCellValue(v instanceof Date ? Values.format((Date) v) : String.valueOf(v));
        }
    }

    /** The lines of a workbook's first sheet from row 2 on, as text. */
    public static List<String> read(File file) {
        List<String> lines = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : cell.getCellType() == CellType.NUMERIC
                            ? Values.toBigDecimal(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.getStringCellValue());
                }
                lines.add(String.join(" | ", cells));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }
}
