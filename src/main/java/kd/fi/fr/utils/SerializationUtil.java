/*
 * Converts a data package to a JSON string and back. Serialization walks every property of the
 * entity type: entry collections become arrays of nested maps, references become {entity, id},
 * localized strings become their toString text, and dates become epoch milliseconds.
 * Deserialization walks the target type's properties, appends rows for arrays, and reloads each
 * reference by entity name and id. Other values are set as parsed, including the millisecond
 * numbers written for dates.
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据包与JSON字符串的互转：基础资料按其实体与id记录，分录按行记录
 */
public class SerializationUtil {

	/**
	 * Keys of the small map that stands in for a referenced record in the JSON.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_ENTITY = "entity";

	/**
	 * 数据包转为JSON字符串
	 */
	public static String toDynamicObjectJson(DynamicObject dataEntity) {
		return JSON.toJSONString(toMap(dataEntity));
	}

	/**
	 * JSON字符串按实体类型还原为数据包
	 */
	public static DynamicObject fromDynamicString(String json, MainEntityType type) {
		DynamicObject dataEntity = new DynamicObject(type);
		fill(dataEntity, JSON.parseObject(json));
		return dataEntity;
	}

	/**
	 * LinkedHashMap keeps the entity type's property order in the output. Entry rows recurse, so
	 * nested entries serialize to any depth.
	 */
	private static Map<String, Object> toMap(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
			Object value = obj.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(toMap(row));
				}
				value = rows;
			} else if (value instanceof DynamicObject) {
				Map<String, Object> ref = new LinkedHashMap<>();
				// Only the entity name and primary key are kept, not the referenced record's
				// fields.
				ref.put(KEY_ENTITY, ((DynamicObject) value).getDataEntityType().getName());
				ref.put(KEY_ID, ((DynamicObject) value).getPkValue());
				value = ref;
			} else if (value instanceof LocaleString) {
				value = value.toString();
			} else if (value instanceof Date) {
				value = ((Date) value).getTime();
			}
			map.put(property.getName(), value);
		}
		return map;
	}

	/**
	 * Properties missing from the JSON are left at their defaults. JSON keys that match no
	 * property are ignored.
	 */
	private static void fill(DynamicObject obj, JSONObject json) {
		for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
			String name = property.getName();
			if (!json.containsKey(name)) {
				continue;
			}
			Object value = json.get(name);
			if (value instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				for (Object row : (JSONArray) value) {
					// Rows are appended with addNew, so filling an object that already has rows
					// adds to them.
					fill(rows.addNew(), (JSONObject) row);
				}
			} else if (value instanceof JSONObject) {
				JSONObject ref = (JSONObject) value;
				// Each reference costs one loadSingle. A record that no longer exists would leave
				// the property set to whatever the load returns.
				obj.set(name, BusinessDataServiceHelper.loadSingle(ref.get(KEY_ID), ref.getString(KEY_ENTITY)));
			} else {
				obj.set(name, value);
			}
		}
	}
}
