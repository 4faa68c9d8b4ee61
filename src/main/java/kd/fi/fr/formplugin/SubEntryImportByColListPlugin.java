/*
 * Rewrites a list's exported xlsx file in place when the file name contains a localized "import by
 * column" resource string; other exports get the default handling. DimColInfoManager reads row 0
 * and finds column blocks marked "#tallyentryentity", "#asstactentry" or "#mainasstactentry". It
 * links them into a chain of DimColInfo that starts at the second block. afterExportFile then
 * walks the data rows. A row whose parent block has no cells is merged into the latest entry row:
 * each child block that holds data is copied into the block's next free group of columns, columns
 * and header copies are added when no free group is left, and the row is then removed. A row with
 * parent data becomes the new entry row and resets the group counters of the chain.
 */
package kd.fi.fr.formplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 分录数据按列导入模板处理
 */
public class SubEntryImportByColListPlugin extends AbstractTreeListPlugin {

	private static final Log LOGGER = LogFactory.getLog(SubEntryImportByColListPlugin.class);

	@Override
	public void afterExportFile(ExportFileEvent event) {
		// With no file, nothing is done, not even the default handling.
		File file = event.getFile();
		if (file == null) {
			return;
		}
		String fileName = event.getFileName();
		String importByCol = ResManager.loadKDString("\u6309\u5217\u5bfc\u5165", "SubEntryImportByColListPlugin_0", "fi-fr-formplugin",
				new Object[0]);
		if (!fileName.contains(importByCol)) {
			super.afterExportFile(event);
			return;
		}
		try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in)) {
			Sheet sheet = wb.getSheetAt(0);
			// Row 2 holds the field numbers, and its cell count fixes the width used by the
			// manager.
			Row rowSecond = sheet.getRow(2);
			DimColInfoManager dimColInfoManager =
					new SubEntryImportByColListPlugin.DimColInfoManager(sheet, rowSecond.getLastCellNum());
			DimColInfo dimColInfo = dimColInfoManager.dimColInfo;
			// Null means fewer than two marked blocks were found, so the file is left as exported.
			if (dimColInfo == null) {
				return;
			}
			Row entryRow = null;
			// Rows 0 to 3 are headers. The bound is read again on each pass because merged rows
			// are removed.
			for (int i = 4; i < sheet.getLastRowNum() + 1; i++) {
				Row row = sheet.getRow(i);
				// While no entry row has been seen, subEntryRowHandle copies nothing, but the row
				// is still removed.
				if (dimColInfo.isParentNodeHasNoData(row)) {
					dimColInfoManager.subEntryRowHandle(sheet, row, entryRow, dimColInfo);
					sheet.removeRow(row);
					if (i + 1 <= sheet.getLastRowNum()) {
						// Moving the rows below up by one keeps the sheet without a gap; i-- then
						// revisits the row that now sits at index i.
						sheet.shiftRows(i + 1, sheet.getLastRowNum(), -1);
					}
					// 整合后当前行要重新执行,则索引往回移动一位
					i--;
				} else {
					// 分录行开始处理时,重置分组指针
					entryRow = row;
					dimColInfo.restCurrentGroup();
				}
			}
			// The rewritten workbook overwrites the exported file.
			try (FileOutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		} catch (IOException ioe) {
			LOGGER.error(ioe);
			throw new KDBizException(ResManager.loadKDString("excel\u6587\u4ef6\u5bfc\u51fa\u5931\u8d25\u3002", "SubEntryImportByColListPlugin_1",
					"fi-fr-formplugin", new Object[0]));
		}
	}

	private static class DimColInfoManager {

		DimColInfo dimColInfo;

		int lastCellNum;

		public DimColInfoManager(Sheet sheet, int lastCellNum) {
			this.lastCellNum = lastCellNum;
			// 收集多分组分录的信息(带分录key名称后缀)
			LinkedList<DimColInfo> dimColInfos = new LinkedList<>();
			DimColInfo parentNode = null;
			Row firstRow = sheet.getRow(0);
			// The last column, at index lastCellNum - 1, is never read as a block header.
			for (int i = 0; i < lastCellNum - 1; i++) {
				Cell cell = firstRow.getCell(i);
				if (cell == null) {
					continue;
				}
				String stringCellValue = cell.getStringCellValue();
				// Only the trimmed text after the first '#' selects the kind of block.
				String[] split = stringCellValue.split("#");
				if (split.length < 2) {
					continue;
				}
				String trim = split[1].trim();
				if (trim.equals("tallyentryentity")) {
					parentNode = new DimColInfo(i, null);
					// Each child block takes the most recent tallyentryentity block as its parent;
					// a child found before any such block gets no parent.
					dimColInfos.add(parentNode);
				} else if (trim.equals("asstactentry") || trim.equals("mainasstactentry")) {
					// 子级分录，记录其父节点分录
					dimColInfos.add(new DimColInfo(i, parentNode));
				}
			}
			// 构建成链表
			if (!dimColInfos.isEmpty()) {
				dimColInfo = dimColInfos.poll();
				DimColInfo currentDimNode = dimColInfo;
				// 链表要跟顺序索引表顺序一致，否则会索引不到
				while (!dimColInfos.isEmpty()) {
					currentDimNode.nextNode = dimColInfos.poll();
					currentDimNode = currentDimNode.nextNode;
				}
			}
			// 计算每分组的总列数，处理从第一个子分录开始
			if (dimColInfo != null) {
				// For example, with lastCellNum 10 and blocks starting at columns 2 and 6, the
				// counts are 4 and 9 - 6 + 1 = 4. The chain then starts at the second block, so
				// the first block is never merged.
				computeCountOfAttribute(dimColInfo, lastCellNum - 1);
				dimColInfo = dimColInfo.nextNode;
			}
		}

		/**
		 * 计算每个分录段分组的列数
		 *
		 * @param currentNode
		 * @param lastIndex
		 */
		private void computeCountOfAttribute(@NotNull DimColInfo currentNode, int lastIndex){
			if (currentNode.nextNode == null) {
				currentNode.colCountPerGroup = lastIndex - currentNode.startColIndex + 1;
			} else {
				currentNode.colCountPerGroup = currentNode.nextNode.startColIndex - currentNode.startColIndex;
				computeCountOfAttribute(currentNode.nextNode, lastIndex);
			}
		}

		/**
		 * 分录行的处理
		 * 
		 * @param currentRow
		 * @param entryRow
		 * @param currentNode
		 */
		public void subEntryRowHandle(Sheet sheet, Row currentRow, Row entryRow, DimColInfo currentNode) {
			if (currentNode == null || entryRow == null) {
				return;
			}
			boolean isHasData = currentNode.isHasData(currentRow);
			if (isHasData) {
				// Shifting columns may replace the row objects. The reassignments inside
				// copyDataOrInsertCol do not reach this method, so the rows are fetched again
				// here.
				entryRow = sheet.getRow(entryRow.getRowNum());
				currentRow = sheet.getRow(currentRow.getRowNum());
				copyDataOrInsertCol(currentNode, sheet, currentRow, entryRow);
				entryRow = sheet.getRow(entryRow.getRowNum());
				currentRow = sheet.getRow(currentRow.getRowNum());
			}
			if (currentNode.nextNode != null) {
				// Every later block in the chain is checked against the same row.
				subEntryRowHandle(sheet, currentRow, entryRow, currentNode.nextNode);
			}
		}

		/**
		 * 子分录有数据:需要检测,是否最大分组的最后一组，若是，需要加列
		 */
		private void copyDataOrInsertCol(DimColInfo dimColInfo, Sheet sheet, Row currentRow, Row lastRow) {
			// For example, with start 6 and a count of 4, the first sub-entry row finds
			// currentGroup 1 equal to maxGroupCount 1. Later blocks shift right by 4, headers are
			// copied from columns 6 to 9 into columns 10 to 13, the data lands in columns 10 to
			// 13, and the maximum becomes 2.
			if (dimColInfo.needAddCol()) {
				// 不是列的最后一个分录才需要进行移列
				if (dimColInfo.nextNode != null) {
					// The last block in the chain needs no shift, because its new group goes past
					// the used columns.
					sheet.shiftColumns(dimColInfo.nextNode.startColIndex, lastCellNum, dimColInfo.colCountPerGroup);
					// 当前行与父节点数据可能跟随发生移列，需要重新获取。
					currentRow = sheet.getRow(currentRow.getRowNum());
					lastRow = sheet.getRow(lastRow.getRowNum());
					// 当前和后面相关起始列的需要移列
					dimColInfo.nextNode.shifting(dimColInfo.colCountPerGroup);
				}
				// 添加表头列
				Row numberRow = sheet.getRow(2);
				Row nameRow = sheet.getRow(3);
				for (int i = dimColInfo.startColIndex; i < dimColInfo.startColIndex + dimColInfo.colCountPerGroup; i++) {
					// fromIndex为第一组的表头，toIndex为第current+1组的表头,这里是按第一组字段跟shift列一一对应
					// 编码列要copy表头
					dimColInfo.copyCellByRule(numberRow, numberRow, i,
							i + dimColInfo.colCountPerGroup * dimColInfo.currentGroup);
					// 名称列要copy表头
					dimColInfo.copyCellByRule(nameRow, nameRow, i,
							i + dimColInfo.colCountPerGroup * dimColInfo.currentGroup);
				}
				// 刷新总列数和本段最大组分组数
				lastCellNum += dimColInfo.colCountPerGroup;
				dimColInfo.maxGroupCount++;
			}
			// 子分录行数据拷贝至分录行当前组别的列
			dimColInfo.copyData(currentRow, lastRow);
			// 移动到下一组
			dimColInfo.currentGroup++;
		}
	}

	/**
	 * Group 0 is the block's own columns, and group g takes colCountPerGroup columns from
	 * startColIndex + g * colCountPerGroup.
	 */
	private static class DimColInfo {
		/**
		 * 分组的起始列
		 */
		int startColIndex;

		/**
		 * 每组列数
		 */
		int colCountPerGroup = 0;

		/**
		 * 最大分组数
		 */
		int maxGroupCount = 1;

		/**
		 * 当前指向的分组索引
		 */
		int currentGroup = 1;

		/**
		 * 下一个分录的分组信息
		 */
		DimColInfo nextNode;

		/**
		 * 父分组，分录嵌套时，父分录无数据的行才整合到分录行
		 */
		DimColInfo parentNode;

		public DimColInfo(int startColIndex, DimColInfo parentNode) {
			this.startColIndex = startColIndex;
			this.parentNode = parentNode;

		}

		/**
		 * @param shiftingNum 移列的个数
		 */
		public void shifting(int shiftingNum) {
			// Later blocks move by the same amount, so their start columns follow the inserted
			// columns.
			this.startColIndex = this.startColIndex + shiftingNum;
			if (nextNode != null) {
				nextNode.shifting(shiftingNum);
			}

		}

		/**
		 * 父节点在该行是否无数据
		 * 
		 * @param row
		 * @return
		 */
		public boolean isParentNodeHasNoData(Row row) {
			// A block without a parent always counts its row as a sub-entry row. Any existing
			// cell, even a blank one, counts as parent data.
			if (parentNode == null) {
				return true;
			} else {
				int startColIndex = this.parentNode.startColIndex;
				int colCount = this.parentNode.colCountPerGroup;
				for (int i = startColIndex; i < startColIndex + colCount; i++) {
					Cell cell = row.getCell(i);
					if (cell != null) {
						return false;
					}
				}
				return true;
			}
		}

		/**
		 * 遍历分组内的单元格,判断是否为有数据
		 * 
		 * @param row
		 * @return
		 */
		public boolean isHasData(Row row) {
			// 如果某个分录下的所有字段都没有数据(验证分组内是否有数据)
			for (int i = this.startColIndex; i < this.startColIndex + this.colCountPerGroup; i++) {
				Cell cell = row.getCell(i);
				// Every non-null cell in the block is read as its formatted text, so a number or a
				// date counts as data as well as a string.
				if (cell != null && StringUtils.isNotBlank(new DataFormatter().formatCellValue(cell))) {
					return true;
				}
			}
			return false;
		}

		/**
		 * 是否需要加列
		 * 
		 * @return
		 */
		public boolean needAddCol() {
			// Groups 0 to maxGroupCount - 1 exist, so equality means the target group has no
			// columns yet.
			return currentGroup == maxGroupCount;
		}

		/**
		 * 拷贝数据到当前组别的列
		 * 
		 * @param currentRow
		 * @param lastRow
		 */
		public void copyData(@NotNull Row currentRow, @NotNull Row lastRow) {
			// fromIndex为第一组的字段列，toIndex为第current组字段列
			for (int i = startColIndex; i < colCountPerGroup + startColIndex; i++) {
				// 以第一组的单元格样式来做模板进行Copy
				copyCellByRule(currentRow, lastRow, i, i + colCountPerGroup * currentGroup);
			}
		}

		/**
		 * 每新起一个父分录数据都需要重置
		 */
		public void restCurrentGroup() {
			// maxGroupCount is not reset, so columns added for one entry row are reused by later
			// ones.
			this.currentGroup = 1;
			// 后续分录也要重新初始化
			if (this.nextNode != null) {
				nextNode.restCurrentGroup();
			}
		}

		/**
		 * 复制单元格数据
		 */
		public void copyCellByRule(@NotNull Row fromRow, @NotNull Row toRow, int fromIndex, int toIndex) {
			Cell fromCell = fromRow.getCell(fromIndex);
			if (fromCell == null) {
				// 源单元格为空不处理
				return;
			}
			Cell toCell = toRow.getCell(toIndex);
			CellType cellType = fromCell.getCellType();
			if (toCell == null) {
				// A missing target cell is created with the source cell's type.
				toCell = toRow.createCell(toIndex, cellType);
			}

			// Formula and blank sources copy no value, only the comment and the style.
			if (CellType.NUMERIC == cellType) {
				if (DateUtil.isCellDateFormatted(toCell)) {
					toCell.setCellValue(fromCell.getDateCellValue());
				} else {
					toCell.setCellValue(fromCell.getNumericCellValue());
				}
			} else if (CellType.STRING == cellType) {
				toCell.setCellValue(fromCell.getStringCellValue());
			} else if (CellType.BOOLEAN == cellType) {
				toCell.setCellValue(fromCell.getBooleanCellValue());
			} else if (CellType.ERROR == cellType) {
				toCell.setCellValue(fromCell.getErrorCellValue());
			}
			toCell.setCellComment(fromCell.getCellComment());
			toCell.setCellStyle(fromCell.getCellStyle());
		}

	}
}
