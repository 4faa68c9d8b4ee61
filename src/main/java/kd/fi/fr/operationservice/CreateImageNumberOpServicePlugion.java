/*
 * During submit, generates an image number for each bill: it builds an in-memory bill-to-image
 * mapping record from the bill's number, type and audit fields, passes it with the bill's tally
 * company key to the image service, and stores the returned number on the bill. onPreparePropertys
 * must load every field that the transaction step later reads or writes.
 */
package kd.fi.fr.operationservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.image.ImageServiceHelper;

public class CreateImageNumberOpServicePlugion extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only listed fields are loaded onto the entities handed to beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("creator");
        fieldKeys.add("modifier");
        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("imagenumber");
        fieldKeys.add("tallycompany");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any other operation key leaves the bills untouched.
        if ("submit".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                MainEntityType type = EntityMetadataCache.getDataEntityType("task_billimagemap");
                // The record is not saved here; it only feeds the image strategy.
                DynamicObject obj = new DynamicObject(type);
                obj.set("billid", dataEntity.getPkValue());
                obj.set("billnumber", dataEntity.getString("billno"));
                obj.set("billtype", dataEntity.getDynamicObjectType().getName());
                obj.set("imagestate", 0);
                obj.set("creator", dataEntity.getDynamicObject("creator"));
                obj.set("modifier", dataEntity.getDynamicObject("modifier"));
                obj.set("createtime", dataEntity.getDate("createtime"));
                obj.set("modifytime", dataEntity.getDate("modifytime"));
                // A bill with no tally company throws here, and the cast requires a Long key.
                Long tallycompany = (Long) dataEntity.getDynamicObject("tallycompany").getPkValue();
                String imagenumber = ImageServiceHelper.excuteImageStrategy(obj, tallycompany);
                // imagenumber is listed in onPreparePropertys so this write lands on a loaded
                // field.
                dataEntity.set("imagenumber", imagenumber);
            }
        }
    }

}
