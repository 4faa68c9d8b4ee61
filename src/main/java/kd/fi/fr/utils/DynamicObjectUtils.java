/*
 * Copies property values between dynamic objects, optionally including entry rows, and checks
 * whether a pk exists in an entity.
 */
package kd.fi.fr.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 动态对象工具
 */
public class DynamicObjectUtils {

	/**
	 * 将源对象的同名属性复制到目标对象（不含主键）
	 *
	 * @param target 目标对象
	 * @param source 源对象
	 * @param ignoreKeys 不复制的属性
	 * @param keyMap 目标属性与源属性名不同时的对照：目标属性 -> 源属性，可为空
	 * @param copyEntry 是否复制分录
	 */
	public static void copyProperties(DynamicObject target, DynamicObject source, Set<String> ignoreKeys,
			Map<String, String> keyMap, boolean copyEntry) {
		for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
			String name = property.getName();
			// keyMap is keyed by target name; unmapped properties read the source property of the
			// same name.
			String sourceName = keyMap != null && keyMap.containsKey(name) ? keyMap.get(name) : name;
			// The id is never copied, so targets and new entry rows keep their own ids; properties
			// missing on the source stay unchanged.
			if ("id".equals(name) || (ignoreKeys != null && ignoreKeys.contains(name)) || !source.containsProperty(sourceName)) {
				continue;
			}
			if (property instanceof DynamicCollectionProperty) {
				if (copyEntry) {
					DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
					// Target rows are cleared first, then each source row goes into a new row with
					// the same ignore list and key map, which therefore apply at every entry
					// level; without copyEntry entries are untouched.
					rows.clear();
					for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceName)) {
						copyProperties(rows.addNew(), sourceRow, ignoreKeys, keyMap, true);
					}
				}
				continue;
			}
			target.set(name, source.get(sourceName));
		}
	}

	/**
	 * 实体中是否存在该主键的数据
	 */
	public static boolean isEntityExist(String entityId, Long pk) {
		return QueryServiceHelper.exists(entityId, pk);
	}
}
