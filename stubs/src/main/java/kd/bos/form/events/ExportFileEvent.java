// Stand-in for the platform's ExportFileEvent: a list export wrote its file.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final File file;
    private final String fileName;

    public ExportFileEvent(Object source, File file, String fileName) {
        super(source);
        this.file = file;
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }
}
