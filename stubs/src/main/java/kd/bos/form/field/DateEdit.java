// Stand-in for the platform's DateEdit: the earliest and latest dates are recorded on the view.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        show("minDate", date);
    }

    public void setMaxDate(Date date) {
        show("maxDate", date);
    }
}
