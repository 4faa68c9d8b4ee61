package kd.fi.fr.enums;

/**
 * 权限项（id为权限项内码）
 */
public enum PermissionItemEnum {

	/** 查询 */
	QUERY("47150e89000000ac"),
	/** 新增 */
	ADD("fr_pi_add"),
	/** 复制 */
	COPY("fr_pi_copy"),
	/** 增行 */
	ADDROW("fr_pi_addrow"),
	/** 删行 */
	DELETEROW("fr_pi_deleterow"),
	/** 保存 */
	SAVE("fr_pi_save"),
	/** 删除 */
	DELETE("fr_pi_delete"),
	/** 修改 */
	UPDATE("fr_pi_update"),
	/** 禁用 */
	DISABLE("fr_pi_disable"),
	/** 启用 */
	ENABLE("fr_pi_enable"),
	/** 核销 */
	WRITEOFF("fr_pi_writeoff"),
	/** 引入 */
	IMPORT("fr_pi_import"),
	/** 引出 */
	EXPORT("fr_pi_export"),
	/** 废弃 */
	DISCARD("fr_pi_discard"),
	/** 查看影像 */
	IMAGEVIEW("fr_pi_imageview"),
	/** 查看流程图 */
	WORKFLOWVIEW("fr_pi_workflowview"),
	/** 上查 */
	TRACKUP("fr_pi_trackup"),
	/** 下查 */
	TRACKDOWN("fr_pi_trackdown"),
	/** 下推 */
	PUSH("fr_pi_push"),
	/** 分配 */
	ALLOCATION("fr_pi_allocation"),
	/** 关联业务事项 */
	RELBIZITEM("fr_pi_relbizitem"),
	/** 关联部门 */
	RELDEPT("fr_pi_reldept"),
	/** 关联单据 */
	RELBILL("fr_pi_relbill"),
	/** 处置查询 */
	DISQUERY("fr_pi_disquery"),
	/** 状态跟踪 */
	STATUSTRACK("fr_pi_statustrack"),
	/** 调整优先级 */
	CHANGE_PRIORITY("fr_pi_changepriority"),
	/** 轻分析 */
	QINGANALYSIS("fr_pi_qinganalysis"),
	/** 退回 */
	BACKTO("fr_pi_backto"),
	/** 挂起 */
	PENDING("fr_pi_pending"),
	/** 取消挂起 */
	CANCEL_PENDING("fr_pi_cancelpending"),
	/** 重新分配 */
	REALLOCATION("fr_pi_reallocation"),
	/** 回收 */
	RECYCLING("fr_pi_recycling"),
	/** 取消回收 */
	CANCEL_RECYCLING("fr_pi_cancelrecycling"),
	/** 维护 */
	MAINTENANCE("fr_pi_maintenance"),
	/** 发票识别 */
	IDENTIFY_INVOICE("fr_pi_identifyinvoice"),
	/** 取消扫描退回 */
	CANCEL_SWEEPBACK("fr_pi_cancelsweepback"),
	/** 扫描退回 */
	SWEEPBACK("fr_pi_sweepback"),
	/** 审批通过 */
	APPROPALPASS("fr_pi_approvalpass"),
	/** 审批不通过 */
	APPROPALNOPASS("fr_pi_approvalnopass"),
	/** 获取任务 */
	FETCH_TASK("fr_pi_fetchtask"),
	/** 工作日历初始化 */
	WORKCALENDAR_INIT("fr_pi_wcinit"),
	/** 工作日历批量设置 */
	WORKCALENDAR_BATCHSET("fr_pi_wcbatchset"),
	/** 复制到目标 */
	COPYTOTARGET("fr_pi_copytotarget"),
	/** 模式单据类别新增 */
	FR_MTB_TPLGROUPADD("fr_mtb_tplgroupadd", "新增"),
	/** 模式单据类别删除 */
	FR_MTB_TPLGROUPDEL("fr_mtb_tplgroupdel", "删除");

	private final String id;

	/** 权限项名称 */
	private final String name;

	PermissionItemEnum(String id) {
		this(id, null);
	}

	PermissionItemEnum(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The key to check permissions with. It is fixed per constant and is not the constant name.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Null for every constant except FR_MTB_TPLGROUPADD and FR_MTB_TPLGROUPDEL, the only ones
	 * built with a name.
	 */
	public String getName() {
		return name;
	}
}
