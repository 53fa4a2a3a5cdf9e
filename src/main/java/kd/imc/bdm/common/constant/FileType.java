/*
 * Lower-case extensions for the invoice layout file formats.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票版式文件类型（sim_vatinvoice_file.filetype 保存扩展名）
 */
public enum FileType {
    PDF("pdf"),
    OFD("ofd"),
    XML("xml"),
    JPG("jpg");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * No leading dot: PDF gives "pdf", so a file name needs "." added before it.
     */
    public String getFileExtension() {
        return fileExtension;
    }
}
