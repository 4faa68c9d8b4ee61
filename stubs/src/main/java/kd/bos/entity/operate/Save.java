package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Stand-in for the platform's Save operation. */
public class Save extends FormOperate {
}
