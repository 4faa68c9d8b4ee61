package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Stand-in for the platform's CopyEntryRow operation. */
public class CopyEntryRow extends FormOperate {
}
