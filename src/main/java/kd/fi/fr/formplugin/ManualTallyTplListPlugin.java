/*
 * Drives a list of manual tally template bills shown beside a group tree, guarding both the tree
 * toolbar and the list toolbar. For the tree's new, edit and delete buttons, the group permission
 * is checked first. The check uses the accounting org picked in the filter or, when none is
 * picked, every org ID cached in the page cache on the first filter init; node rules for adding
 * and deleting follow. For the list toolbar, new needs a non-root leaf group, and submit needs
 * every entry's main cash-flow item to be a leaf. Filter init fills the book-type filter with
 * permitted types, and a number hyperlink on an unverified imported bill asks to verify first,
 * with confirmCallBack running verification and saving.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.bd.util.QFBuilder;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.ImportVerifyUtil;

/**
 * 模式单据列表插件
 */
public class ManualTallyTplListPlugin extends SubEntryImportByColListPlugin {

    /**
     * Maps the three tree toolbar keys to permission items; edit shares the add permission. Only
     * keys routed through onTreeToolbarClick are looked up, and beforeClick passes only these
     * three.
     */
    private static final Map<String, PermissionItemEnum> PERMISSION_MAP = new HashMap<>(16);
    private static final String FR_MANUAL_TALLY_TPL_BILL = "fr_manualtally_tpl";
    /**
     * Callback ID shared by the confirm shown in billListHyperLinkClick and the match in
     * confirmCallBack.
     */
    private static final String CALLBACKID_IMPORTVERIFY = "importverify";
    /**
     * Used only in confirmCallBack to find the list control by its list ID for the refresh after
     * verification.
     */
    private ControlContext context = new ControlContext();

    static {
        PERMISSION_MAP.put("btndel", PermissionItemEnum.FR_MTB_TPLGROUPDEL);
        PERMISSION_MAP.put("btnnew", PermissionItemEnum.FR_MTB_TPLGROUPADD);
        PERMISSION_MAP.put("btnedit", PermissionItemEnum.FR_MTB_TPLGROUPADD);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 树形控件工具栏按钮点击监听
        this.addClickListeners("btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Vector) evt.getSource()).getKey();
        // Only the three tree toolbar keys are routed on; other clicks pass through after the
        // super call with no extra checks.
        if (StringUtils.equals(itemKey, "btnnew") || StringUtils.equals(itemKey, "btnedit") || StringUtils.equals(itemKey, "btndel")) {
            onTreeToolbarClick(itemKey, evt);
        }
    }

    /**
     * Selected row keys are read before branching but used only by the submit branch; cancelling
     * evt stops the toolbar action from running.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if(StringUtils.equals(itemKey, "tblnew")){
            addTplBill(evt);
        }else if("tblsubmit".equals(itemKey)){
            verifyCashFlowItemIsLeaf(evt,primaryKeyValues);
        }
    }

    /**
     * Loads the selected bills and, per bill, collects the 1-based entry row numbers whose main
     * cash-flow item is not a leaf, looking each item up in gl_cashflowitem by number and reading
     * its first column as the leaf flag. For example, non-leaf items on entries 2 and 5 build
     * "2,5,", trimmed to "2,5". Each failing bill shows its own error and cancels the submit, and
     * the loop goes on, so several bills can each raise a message.
     */
    private void verifyCashFlowItemIsLeaf(BeforeItemClickEvent evt, Object[] primaryKeyValues) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fr_manualtally_tpl", "number,maincfitem", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        for (int j = 0; j < dynamicObjects.length; j++) {
            StringBuffer line = new StringBuffer();
            String billNo = (String) dynamicObjects[j].get("number");
            DynamicObjectCollection sourceTallyEntries = dynamicObjects[j].getDynamicObjectCollection("tallyentryentity");
            for (int i = 0; i < sourceTallyEntries.size(); i++) {
                DynamicObject tallyRow = sourceTallyEntries.get(i);
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                // Entries with no main cash-flow item are not checked and never block the submit.
                if(maincfitem!=null){
                    String maincfitemNumber = (String) maincfitem.get("number");
                    QFilter filter = new QFilter("number", "=", maincfitemNumber);
                    DynamicObject isLeaf = QueryServiceHelper.queryOne("gl_cashflowitem", "isleaf", new QFilter[]{filter});
                    Boolean isLeafResult = (Boolean) isLeaf.get(0);
                    if(!isLeafResult){
                        line.append(i+1).append(",");
                    }
                }
            }
            // An empty buffer means every checked entry of this bill is a leaf, so no message is
            // shown for it.
            if(!StringUtils.isEmpty(line)){
                String lines = line.toString();
                // Drops the trailing comma left by the append loop.
                lines = lines.substring(0,lines.length()-1);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s：第%2$s行主表项目必须是末级节点，才可提交。",
                        "ManualTallyTplListPlugin_7", "fi-fr-formplugin", new Object[0]),billNo,lines) );
                evt.setCancel(true);
            }
        }

    }

    /**
     * A new bill needs a selected group that is not the root and whose stored group record is
     * flagged as a leaf; each failed rule shows a tip and cancels the click.
     */
    private void addTplBill(BeforeItemClickEvent evt) {
        Object currentNodeIdObj = getTreeModel().getCurrentNodeId();
        if (currentNodeIdObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择模式单据类别。",
                    "ManualTallyTplListPlugin_0", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        String currentNodeId = currentNodeIdObj.toString();
        String rootId = getTreeModel().getRoot().getId();
        //判断当前是否为根节点
        if (StringUtils.equals( currentNodeId, rootId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择末级节点。", "ManualTallyTplListPlugin_4", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // The node is looked up under the root by ID, but only its ID is used: isGroupNodeLeaf
        // decides from the stored group record, not from the node's children.
        TreeNode currentNode = getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
        boolean isLeaf = this.isGroupNodeLeaf(currentNode);
        if (!isLeaf) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择末级节点。", "ManualTallyTplListPlugin_4", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 树形列表节点工具栏事件
     */
    public void onTreeToolbarClick(String itemKey, BeforeClickEvent evt) {
        // Permission is checked before any node rule; a non-blank message means denied. Edit
        // passes this check and then has no case in the switch, so it goes ahead with no node
        // rule.
        String validMsg = checkTplGroupPermission(itemKey);
        if (StringUtils.isNotBlank(validMsg)) {
            this.getView().showErrorNotification(validMsg);
            evt.setCancel(true);
            return;
        }
        switch (itemKey) {
            case "btnnew":
                addNode(evt);
                break;
            case "btndel":
                deleteNode(evt);
                break;
        }
    }

    /**
     * The root can always take a child. A non-root group that already holds any template bill
     * cannot, which keeps bills only on groups without children.
     */
    private void addNode(BeforeClickEvent evt) {
        ITreeModel treeModel = getTreeModel();
        Object currentNodeId = treeModel.getCurrentNodeId();
        if (currentNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择模式单据类别。",
                    "ManualTallyTplListPlugin_0", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        String curNodeId = currentNodeId.toString();
        String rootId = treeModel.getRoot().getId();
        //非根节点 + 子节点未挂模式单据
        if (!StringUtils.equals(curNodeId, rootId)) {
            // Safe to parse only here, after the root was ruled out; non-root node IDs are the
            // group record IDs used in the bill's group filter.
            Long id = Long.parseLong(curNodeId);
            boolean hasRef = QueryServiceHelper.exists(FR_MANUAL_TALLY_TPL_BILL,
                    new QFilter[]{new QFilter("group", "=", id)});
            if (hasRef) {
                this.getView().showTipNotification(ResManager.loadKDString("类别已添加模式单据，不能新增子节点。", "ManualTallyTplListPlugin_3", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }


    /**
     * The root is not checked here. A non-root group can be deleted only if its record is flagged
     * as a leaf and no template bill points to it; the leaf check runs first, so a parent group
     * gets the child-node message.
     */
    private void deleteNode(BeforeClickEvent evt) {
        ITreeModel treeModel = getTreeModel();
        Object currentNodeId = treeModel.getCurrentNodeId();
        if (currentNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择模式单据类别。",
                    "ManualTallyTplListPlugin_0", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        String curNodeId = currentNodeId.toString();
        String rootId = treeModel.getRoot().getId();
        //非根节点 + 子节点未挂模式单据
        if (!StringUtils.equals(curNodeId, rootId)) {
            Long id = Long.parseLong(curNodeId);
            //是否为末级节点
            QFilter isLeafFilter = new QFilter("isLeaf", "=", "1");
            QFilter idFilter = new QFilter("id", "=", id);
            // Both filters must match, so this is false when the record is not a leaf or no record
            // has that ID, and either case blocks the delete.
            boolean isLeaf = QueryServiceHelper.exists("fr_manualtally_tpl_group",
                    new QFilter[]{isLeafFilter, idFilter});
            if (!isLeaf) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除存在子节点的模式单据类别。", "ManualTallyTplListPlugin_5", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //是否存在模式单据
            boolean hasRef = QueryServiceHelper.exists(FR_MANUAL_TALLY_TPL_BILL, new QFilter[]{new QFilter("group", "=", id)});
            if (hasRef) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除存在模式单据的模式单据类别。", "ManualTallyTplListPlugin_6", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 获取整体筛选的核算主体值
     */
    private Long getFilterOrg() {
        // Takes the first value of the tallycompany.id control filter. A blank value leaves 0L,
        // which checkTplGroupPermission reads as no org picked and so checks every cached org.
        ControlFilters filters = this.getControlFilters();
        List<Object> list = filters.getFilter("tallycompany.id");
        Long orgId = 0L;
        String orgIdStr = list.get(0).toString();
        if (StringUtils.isNotBlank(orgIdStr)) {
            orgId = Long.parseLong(orgIdStr);
        }
        return orgId;
    }

    @Override
    protected QFilter nodeClickFilter() {
        // Delegates unchanged; the node-click filter is the parent's.
        return super.nodeClickFilter();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> filterColumnIterator1 = commonFilterColumns.iterator();

        //收集核算主体的Id
        List<Long> orgIds = new ArrayList<>();
        // The FIRST_TIME_OPEN page-cache flag picks the source of org IDs. On the first init, they
        // come from the tallycompany.name column's default values. On later inits, they come from
        // the list's current tallycompany.id filter.
        String isFirst = getPageCache().get("FIRST_TIME_OPEN");
        //非首次打开时，从列表过滤条件获取
        if(StringUtils.isNotBlank(isFirst)){
            orgIds = getCustomFilterIds(getView(), "tallycompany.id");
        }else{
            while(filterColumnIterator1.hasNext()){
                CommonFilterColumn commFilter = (CommonFilterColumn)filterColumnIterator1.next();
                String fieldName = commFilter.getFieldName();
                // On the first init, default org values are gathered here, and every org in the
                // column's combo is cached for the permission check.
                if(fieldName.equals("tallycompany.name")){
                    List<Object> defValues = commFilter.getDefaultValues();
                    //收集默认核算主体的Id
                    if ( !CollectionUtils.isEmpty(defValues) ) {
                        for (Object val : defValues) {
                            Long orgId = Long.parseLong(val.toString());
                            orgIds.add(orgId);
                        }
                    }

                    //将所有核算主体的Id存储到缓存，供权限校验使用
                    List<ComboItem> items = commFilter.getComboItems();
                    List<Long> allOrgIds = new ArrayList<>(items.size());
                    for(ComboItem item: items){
                        String value = item.getValue();
                        allOrgIds.add(Long.parseLong(value));
                    }
                    // Read back by checkTplGroupPermission when no single org is picked in the
                    // filter.
                    getPageCache().put("CACHE_MANUAL_TALLY_TPL_ID", SerializationUtils.serializeToBase64(allOrgIds));
                }
            }
            //标记已非首次打开
            getPageCache().put("FIRST_TIME_OPEN", "no");
        }


        Iterator<FilterColumn> filterColumnIterator2 = commonFilterColumns.iterator();//迭代器必须重新获取
        while(filterColumnIterator2.hasNext()) {
            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumnIterator2.next();
            String fieldName = commFilter.getFieldName();
            if(fieldName.equals("accountbook.name")){
                //获取有权限的账簿类型
                List defaultValue = getBookTypeCombo(orgIds);
                commFilter.setComboItems(defaultValue);
                String defBookType = defaultValue.isEmpty() ? null : ((ComboItem) defaultValue.get(0)).getValue();
                commFilter.setDefaultValue(defBookType);
                //如果账簿类型为0 1 移除
                if(getAllBookTypeCount() <= 1){
                    filterColumnIterator2.remove();
                }
            }
        }
    }

    //获取列表过滤条件中指定字段的Id集合
    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        // Returns null when the list has no control filters. Otherwise it skips empty-string
        // values and parses the rest as Long, so ["", "101"] gives [101].
        IListView listView = (IListView)view;
        ControlFilters filters = listView.getControlFilters();
        if (filters == null) {
            return null;
        } else {
            List<Object> result = filters.getFilter(fieldName);
            List<Long> ids = new ArrayList(result.size());
            Iterator resultIterator = result.iterator();

            while(resultIterator.hasNext()) {
                Object obj = resultIterator.next();
                if (!"".equals(obj.toString())) {
                    ids.add(Long.valueOf(obj.toString()));
                }
            }

            return ids;
        }
    }


    /**
     * 校验模式单据分组权限
     */
    private String checkTplGroupPermission(String srcKey) {
        // Checks one org when the filter picked one, otherwise every org cached on first open.
        // Access is granted if checkPermission returns 1 for any of them. The result is an empty
        // string when allowed, or a message naming the permission item.
        PermissionItemEnum permissionItem = PERMISSION_MAP.get(srcKey);
        List<Long> checkOrgIds = new ArrayList<>();
        Long orgId = getFilterOrg();
        if(orgId!= null && !orgId.equals(0L)){
            checkOrgIds.add(orgId);
        }else{
            //如果没有选核算主体，那么拿所有核算主体跟权限控制
            List<Long> orgIds = (List<Long>)SerializationUtils
                    .deSerializeFromBase64(getPageCache().get("CACHE_MANUAL_TALLY_TPL_ID"));
            checkOrgIds.addAll(orgIds);
        }
        boolean hasPerm = false;
        for (Long checkOrgId : checkOrgIds) {
            // The loop stops at the first org that grants the permission, so the other orgs are
            // not queried.
            int valid = checkPermission(checkOrgId, srcKey);
            //有一个主体有权限就放行
            if(valid == 1){
                hasPerm = true;
                break;
            }
        }
        if (!hasPerm) {
            return String.format(ResManager.loadKDString(
                    "无“模式单据类别”的“%s”权限，请联系管理员。",
                    "ManualTallyTplListPlugin_2", "fi-fr-formplugin", new Object[0]),
                    permissionItem.getName());
        }
        return "";
    }

    /**
     * 校验对象操作权限
     */
    private int checkPermission(long orgId, String srcKey) {
        // Asks the permission service with the current user, the "fr" app ID, the template bill
        // entity and the button's permission item. The int result is passed through, and callers
        // treat 1 as granted.
        PermissionItemEnum permissionItem = PERMISSION_MAP.get(srcKey);
        String appId = AppMetadataCache.getAppInfo("fr").getId();
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(currUserId, orgId,
                appId, FR_MANUAL_TALLY_TPL_BILL, permissionItem.getId());
    }


    /**
     * Builds combo items from the book types the user has data permission on. With orgs, it keeps
     * only types that have a business-unit account book in those orgs, grouped by type ID and name
     * and ordered by account type. Without orgs, it makes one item per permitted type loaded from
     * the cache.
     */
    public static List<ComboItem> getBookTypeCombo(List<Long> orgIdList) {
        // 获取有权限的账簿类型
        List<Long> bookTypeIdList = getBookTypeDataPermission(orgIdList);
        if (orgIdList != null && !orgIdList.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder();
            // Limits the query to permitted types; the grouping then yields one row per type even
            // when several orgs hold books of it.
            qfBuilder.add("bookstype", "in", bookTypeIdList);
            qfBuilder.add("isbizunit", "=", Boolean.TRUE);
            qfBuilder.add("org", "in", orgIdList);
            //业务账簿名称按账簿类型正序展示
            DataSet bookDataSet = QueryServiceHelper.queryDataSet(ManualTallyTplListPlugin.class.getName(), "gl_accountbook", String.join(",", "bookstype", "bookstype.name"), qfBuilder.toArray(),
                    "bookstype.accounttype").groupBy(new String[]{"bookstype", "bookstype.name"}).finish();
            // Hand-written close: the DataSet is always closed, and a failure while closing after
            // an earlier error is attached as suppressed so the first error is the one thrown.
            Throwable primaryError = null;

            try {
                List<ComboItem> comboItemList =
                        new ArrayList<>(bookTypeIdList.size());
                Iterator rowIterator = bookDataSet.iterator();
                while(rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    ComboItem item = new ComboItem();
                    item.setValue(row.getString("bookstype"));
                    item.setCaption(new LocaleString(row.getString("bookstype.name")));
                    comboItemList.add(item);
                }
                return comboItemList;
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (bookDataSet != null) {
                    if (primaryError != null) {
                        try {
                            bookDataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        bookDataSet.close();
                    }
                }
            }
        }
        // Taken when orgIdList is null or empty; each cached book type record becomes an item from
        // its id and name.
        return
                BusinessDataServiceHelper.loadFromCache(bookTypeIdList.toArray(new Object[0]),
                                "bd_accountbookstype")
                        .values().stream().map(x -> {
                            ComboItem item = new ComboItem();
                            item.setValue(x.getString("id"));
                            item.setCaption(new LocaleString(x.getString("name")));
                            return item;
                        }).collect(Collectors.toList());
    }

    /**
     * 账簿类型数据权限
     * 返回账簿类型Id集合
     * @param orgIdList 核算主体Id集合
     */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIdList) {
        // With orgs, the data-permission filter is scoped to them; otherwise it covers the user
        // across all orgs. The permitted book type keys are then queried, sorted by account type,
        // and converted to Long.
        QFilter dataPermissionFilter;
        if (orgIdList != null && !orgIdList.isEmpty()) {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), (String)null, "bd_accountbookstype", orgIdList);
        } else {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), (String)null, "bd_accountbookstype");
        }
        return (List)QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype", new QFilter[]{dataPermissionFilter}, "accounttype", -1).stream().map((x) -> {
            return Long.valueOf(x.toString());
        }).collect(Collectors.toList());
    }

    /**
     * 获取所有账簿类型的个数
     */
    public static int getAllBookTypeCount() {
        // Passing null filters counts every book type record; a null result counts as zero.
        DynamicObjectCollection book = QueryServiceHelper.query("bd_accountbookstype", "id", (QFilter[]) null);
        return book == null ? 0 : book.size();
    }

    /**
     * 判断模式单据分组节点是否为末级节点
     */
    private boolean isGroupNodeLeaf(TreeNode treeNode) {
        // The node ID is the group record ID; the record is read from cache and its isleaf field
        // is the answer.
        Long id = Long.parseLong(treeNode.getId());
        DynamicObject tplGroup = BusinessDataServiceHelper.loadSingleFromCache(id,
                "fr_manualtally_tpl_group");
        return tplGroup.getBoolean("isleaf");
    }

    /**
     * 列表点击单据号超链接
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        // Only the number column is intercepted. If the clicked bill has importtag "1" and
        // verifytag "N", a confirm is shown and the default open is cancelled; any other bill
        // opens as usual.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if(StringUtils.equals("number",fieldName)){
            // The current selected row is taken as the clicked bill; confirmCallBack reads the
            // same row again later.
            ListSelectedRow selectedRow = ((BillList)this.getControl("billlistap")).getCurrentSelectedRowInfo();
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();

            QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
            QFilter qFilter1 = new QFilter("importtag", "=", "1");
            QFilter qFilter2 = new QFilter("verifytag", "=", "N");
            boolean exists = QueryServiceHelper.exists("fr_manualtally_tpl", new QFilter[]{qFilter, qFilter1, qFilter2});
            if (exists) {
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CALLBACKID_IMPORTVERIFY, this);
                String confirmTip = ResManager.loadKDString("选中单据由导入数据生成，需先进行导入数据校验。",
                        "ManaulTallyListPlugin_6", "fi-fr-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The current row and list control are fetched first, but they are only used for the
        // import-verify callback when the result is Yes.
        super.confirmCallBack(e);

        IFormView view = this.getView();
        BillList list = this.getControl(context.getBillListId());
        ListSelectedRow selectedRow = ((BillList)this.getControl("billlistap")).getCurrentSelectedRowInfo();
        if (CALLBACKID_IMPORTVERIFY.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            Object billId = selectedRow.getPrimaryKeyValue();
            // The full bill is loaded so verification sees all its fields, and this same instance
            // is saved afterwards.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, FR_MANUAL_TALLY_TPL_BILL);
            //数据校验
            Map<String, Object> resultMap = ImportVerifyUtil.importDataVerify(new DynamicObject[]{bill});
            //失败集合有内容时提示错误
            List<Long> failList = (List<Long>)resultMap.get("failList");
            // Any failed ID stops here with an error, before the save, the success notice and the
            // list refresh.
            if(failList != null && !failList.isEmpty()){
                view.showErrorNotification(ResManager.loadKDString("导入校验异常，请联系管理员查看日志。", "ManaulTallyListPlugin_7", "fi-fr-formplugin", new Object[0]));
                return;
            }else{
                //校验通过
                String opMsg = (String) resultMap.get("opMsg");
                // Saves the same bill instance that was passed to verification; any operation
                // message from verification is shown after the save.
                SaveServiceHelper.save(new DynamicObject[]{bill});
                if (StringUtils.isNotBlank(opMsg)) {
                    view.showMessage(opMsg);
                }
            }
            view.showSuccessNotification(ResManager.loadKDString("导入校验完成。", "ManaulTallyListPlugin_8", "fi-fr-formplugin", new Object[0]));
            // Refreshes the list while keeping the focused row, so the updated state of the bill
            // shows.
            FormOperateUtil.refreshListAndKeepFocus(list);
        }

    }

}
