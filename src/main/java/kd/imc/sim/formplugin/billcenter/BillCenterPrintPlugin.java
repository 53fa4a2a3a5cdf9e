/*
 * When the print template asks for custom data, this plugin loads the bill being printed by its
 * primary key and form id. It then looks up the system organization mapping for the bill's system
 * code. If that mapping enables receipt codes, it asks the external-system handler for a QR code
 * for the bill number. The code is added to the print data as one row under the key "qrcode". A
 * missing mapping, or a flag other than "1", throws KDBizException, so no row is added and the
 * load stops.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

/**
 * @description:票据中心打印设置 插件
 */
public class BillCenterPrintPlugin extends AbstractPrintPlugin {

    /**
     * One logger is shared by all instances; it only records the mapping's print flag.
     */
    private static final Log LOG = LogFactory.getLog( BillCenterPrintPlugin.class );

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        // 1.获取客户端传递的信息
        CustomDataSource dataSource = evt.getDataSource();
        // 2.通过信息获取界面的数据
        DynamicObject billCenterDO = BusinessDataServiceHelper.loadSingle( dataSource.getPkId(), dataSource.getFormId() );
        // 3.将数据填充到模板中
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // 4.自定义行需要添加的数据
        DataRowSet dataRowSet = new DataRowSet();
        // 调用接口返回小票码
        String qrCode = getQrCode(billCenterDO);
        // Exactly one custom row is added per load, and it holds only this text field.
        dataRowSet.put("qrcode", new TextField( qrCode ));
        // 5.将待填充的数据加入集合
        customDataRows.add( dataRowSet );
    }

    /**
     * 根据平台系统编码，获取小票码
     */
    private String getQrCode(DynamicObject billCenterDO) {
        String billNo = billCenterDO.getString("billno");
        String systemCode = billCenterDO.getString("system_code");
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // 根据系统编码，检索单据中心单据系统组织映射档案
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        // With no mapping, the system code is put into the message; for example, code "ABC" yields
        // the configured text with "ABC" in place of %s.
        if (dynamicObject == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%s”未匹配到配置数据。",
                    "BillCenterPrintPlugin_1", "imc-sim-webapi", new Object[0]), systemCode));
        }
        String print_qr_code = dynamicObject.getString("print_qr_code");
        LOG.info("BillCenterPrintPlugin, print_qr_code:{}", print_qr_code);
        // The flag is compared as a string, so only exactly "1" enables the call; null, "0" or "
        // 1" all fall to the else branch and throw.
        if("1".equals(print_qr_code)) {
            // 如果是有小票码，则调取外部系统接口，获取其小票码
            ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
            JSONObject paramObject  = new JSONObject();
            paramObject.put("billNo", billNo);
            paramObject.put("systemCode", systemCode);
            // Whatever the handler returns for this bill number and system code is placed into the
            // print row unchanged.
            return externalSystemDataHandler.dealGetQrCodeMethod(paramObject);
        }else {
            String errorMsg = ResManager.loadKDString("当前系统的订单数据，不能够生成小票码。",
                    "BillCenterPrintPlugin_0", "imc-sim-webapi", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }
}
