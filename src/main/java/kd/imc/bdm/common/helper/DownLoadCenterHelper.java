/*
 * Opens a file from the attachment file service by its stored address. The caller owns the
 * returned stream and must close it.
 */
package kd.imc.bdm.common.helper;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 下载中心：读取本地（附件服务器）文件
 */
public class DownLoadCenterHelper {

    /** 按本地文件地址打开附件服务器上的文件 */
    public static InputStream getLocalInputStream(String localFileUrl) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(localFileUrl);
    }
}
