package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Stand-in for the platform's Submit operation. */
public class Submit extends FormOperate {
}
