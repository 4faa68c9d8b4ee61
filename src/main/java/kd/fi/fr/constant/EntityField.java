package kd.fi.fr.constant;

/**
 * 实体字段工具
 */
public class EntityField {

	/**
	 * 拼装查询字段，以逗号分隔
	 */
	public static String buildSelectField(String[] fields) {
		// For example, {"id", "billno"} gives "id,billno".
		return String.join(",", fields);
	}
}
