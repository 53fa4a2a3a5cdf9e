/*
 * Turns one invoice record into four layout files: a hand-written XML document, a one-page PDF, a
 * JPG image and an OFD zip package. The PDF, JPG and OFD all draw the same text lines from
 * lines(), so they show the same content. The XML is built from the fields directly. Each
 * generator ends in store(), which uploads the bytes under the invoice number plus the type's
 * extension and updates the file record passed in. createJpg accepts the pair returned by
 * createPdf, but it uses only the file name, in its error message, and renders the image from the
 * invoice itself.
 */
package kd.imc.sim.common.helper.allele;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;

/**
 * 数电发票版式文件（XML、PDF、OFD 及 PDF 的 JPG 快照）的生成：按发票数据生成文件，存到附件服务器
 * （本地文件，路径 /imc/sim/发票号码.扩展名），回写发票文件记录的本地地址与状态；远程文件待重新上传（状态 2）。
 */
public class AllEleInvoiceFileHelper {

    /**
     * Files of different types for one invoice differ only by extension, so a second call for the
     * same type and invoice builds the same path again.
     */
    private static final String LOCAL_DIR = "/imc/sim/";

    /**
     * Every text and number goes through esc(), so characters such as & or < in names cannot break
     * the XML, and null fields become empty elements.
     */
    public static void createXml(DynamicObject invoice, DynamicObject invoiceFile) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EInvoice>\n");
        tag(xml, "InvoiceNumber", invoice.getString("invoiceno"));
        tag(xml, "InvoiceType", invoice.getString("invoicetype"));
        tag(xml, "IssueTime", DateUtils.format(invoice.getDate("issuetime"), DateUtils.YYYY_MM_DD_HH_MM_SS));
        tag(xml, "SellerName", invoice.getString("salername"));
        tag(xml, "SellerTaxID", invoice.getString("salertaxno"));
        tag(xml, "BuyerName", invoice.getString("buyername"));
        tag(xml, "BuyerTaxID", invoice.getString("buyertaxno"));
        xml.append("  <Items>\n");
        // There is one Item element per entry of the items collection; an invoice with no items
        // still gets an empty Items element.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            xml.append("    <Item>");
            xml.append("<Name>").append(esc(item.getString("goodsname"))).append("</Name>");
            xml.append("<Quantity>").append(esc(plain(item.getBigDecimal("num")))).append("</Quantity>");
            xml.append("<UnitPrice>").append(esc(plain(item.getBigDecimal("unitprice")))).append("</UnitPrice>");
            xml.append("<Amount>").append(esc(plain(item.getBigDecimal("amount")))).append("</Amount>");
            xml.append("<TaxRate>").append(esc(item.getString("taxrate"))).append("</TaxRate>");
            xml.append("<Tax>").append(esc(plain(item.getBigDecimal("tax")))).append("</Tax>");
            xml.append("</Item>\n");
        }
        xml.append("  </Items>\n");
        tag(xml, "TotalAmount", plain(invoice.getBigDecimal("invoiceamount")));
        tag(xml, "TotalTax", plain(invoice.getBigDecimal("totaltax")));
        tag(xml, "TotalAmountWithTax", plain(invoice.getBigDecimal("totalamount")));
        xml.append("</EInvoice>\n");
        // The document is stored as UTF-8 bytes, matching the encoding declared in the prolog.
        store(invoice, invoiceFile, FileType.XML, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return PDF 的本地地址与文件名（JPG 快照据此命名）
     */
    public static Pair<String, String> createPdf(DynamicObject invoice, DynamicObject invoiceFile) {
        // The file name in the returned pair is rebuilt from the invoice number and PDF extension,
        // the same way store() names the upload.
        String url = store(invoice, invoiceFile, FileType.PDF, pdf(lines(invoice)));
        return Pair.of(url, invoice.getString("invoiceno") + "." + FileType.PDF.getFileExtension());
    }

    /** PDF 首页的快照 */
    public static void createJpg(DynamicObject invoice, DynamicObject jpgInvoiceFile, Pair<String, String> pdf) {
        List<String> lines = lines(invoice);
        // Height grows with the line count: 28 pixels per line plus 60 of margin. For example, two
        // items give six lines, a 228-pixel-high image and a last baseline at y = 180.
        BufferedImage image = new BufferedImage(900, 60 + 28 * lines.size(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The canvas is filled white first; otherwise the RGB image would start black.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(150, 60, 40));
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 18));
        int y = 40;
        for (String line : lines) {
            g.drawString(line, 30, y);
            y += 28;
        }
        // The graphics context is released once drawing is finished and before ImageIO encodes the
        // pixels.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // An encoding failure becomes a business exception carrying the PDF file name from the
            // pair; the IOException itself is not attached.
            throw new KDBizException(String.format(ResManager.loadKDString("生成发票快照失败：%s",
                    "AllEleInvoiceFileHelper_0", "imc-sim-common"), pdf.getRight()));
        }
        store(invoice, jpgInvoiceFile, FileType.JPG, out.toByteArray());
    }

    /** OFD：文档包（OFD.xml 入口与一页文字内容） */
    public static void createOfd(DynamicObject invoice, DynamicObject invoiceFile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The three entries form a chain: OFD.xml points to Doc_0/Document.xml through DocRoot,
        // and Document.xml points to the page content through BaseLoc, relative to Doc_0. These
        // paths must be kept in step if any is renamed.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\" Version=\"1.1\">"
                    + "<ofd:DocBody><ofd:DocInfo><ofd:DocID>" + esc(invoice.getString("invoiceno"))
                    + "</ofd:DocID></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("Doc_0/Document.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ofd:Document xmlns:ofd=\"http://www.ofdspec.org/2016\">"
                    + "<ofd:CommonData><ofd:MaxUnitID>2</ofd:MaxUnitID><ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData>"
                    + "<ofd:Pages><ofd:Page ID=\"2\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages></ofd:Document>\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("Doc_0/Pages/Page_0/Content.xml"));
            StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Content><ofd:Layer>");
            // Each line becomes a text box 6 high, placed 7 below the previous one and starting at
            // 10, leaving a 1-unit gap between lines.
            int y = 10;
            for (String line : lines(invoice)) {
                page.append("<ofd:TextObject Boundary=\"10 ").append(y).append(" 190 6\" Font=\"1\" Size=\"3.5\"><ofd:TextCode X=\"0\" Y=\"4\">")
                        .append(esc(line)).append("</ofd:TextCode></ofd:TextObject>");
                y += 7;
            }
            page.append("</ofd:Layer></ofd:Content></ofd:Page>\n");
            zip.write(page.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // store() runs after the try block because the zip's central directory is only written
        // when the stream closes; reading the bytes earlier would give an incomplete archive.
        store(invoice, invoiceFile, FileType.OFD, bytes.toByteArray());
    }

    /**
     * Uploads content to LOCAL_DIR plus invoice number plus extension, records the returned URL as
     * the local address and sets both status fields. It only sets fields on invoiceFile and does
     * not save it.
     */
    private static String store(DynamicObject invoice, DynamicObject invoiceFile, FileType type, byte[] content) {
        String url = FileServiceFactory.getAttachmentFileService().upload(
                LOCAL_DIR + invoice.getString("invoiceno") + "." + type.getFileExtension(), content);
        invoiceFile.set("localfileurl", url);
        invoiceFile.set("localfilestatus", "1");
        invoiceFile.set("remotefilestatus", "2");
        return url;
    }

    /** 票面的文字行 */
    private static List<String> lines(DynamicObject invoice) {
        // Line order is: title with number and issue date, buyer, seller, one line per item, then
        // the total with tax. str() and plain() turn nulls into empty text, so no line reads
        // "null".
        List<String> lines = new ArrayList<>();
        lines.add(ResManager.loadKDString("电子发票", "AllEleInvoiceFileHelper_1", "imc-sim-common") + "  "
                + invoice.getString("invoiceno") + "  " + DateUtils.format(invoice.getDate("issuetime"), DateUtils.YYYY_MM_DD));
        lines.add(ResManager.loadKDString("购买方", "AllEleInvoiceFileHelper_2", "imc-sim-common") + "："
                + str(invoice.getString("buyername")) + "  " + str(invoice.getString("buyertaxno")));
        lines.add(ResManager.loadKDString("销售方", "AllEleInvoiceFileHelper_3", "imc-sim-common") + "："
                + str(invoice.getString("salername")) + "  " + str(invoice.getString("salertaxno")));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // Item line format is name, quantity x unit price = amount, tax rate, tax; for example
            // "Pen  2 x 5 = 10  0.13  1.3".
            lines.add(str(item.getString("goodsname")) + "  " + plain(item.getBigDecimal("num")) + " x "
                    + plain(item.getBigDecimal("unitprice")) + " = " + plain(item.getBigDecimal("amount")) + "  "
                    + str(item.getString("taxrate")) + "  " + plain(item.getBigDecimal("tax")));
        }
        lines.add(ResManager.loadKDString("价税合计", "AllEleInvoiceFileHelper_4", "imc-sim-common") + "："
                + plain(invoice.getBigDecimal("totalamount")));
        return lines;
    }

    /** 一页的 PDF：中文用预置的 STSong-Light 字体（UniGB-UCS2-H 编码）书写 */
    private static byte[] pdf(List<String> lines) {
        // The text object selects font F1 at 12 points, starts at (40, 800) and sets 18 points of
        // leading, so each T* moves down one line.
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 40 800 Td 18 TL\n");
        for (String line : lines) {
            StringBuilder hex = new StringBuilder();
            // Each UTF-16 char becomes four uppercase hex digits, matching the two-byte codes of
            // the UCS2 encoding named in the font; for example 'A' becomes 0041. A character
            // outside the basic plane yields two groups.
            for (char c : line.toCharArray()) {
                hex.append(String.format("%04X", (int) c));
            }
            text.append('<').append(hex).append("> Tj T*\n");
        }
        text.append("ET\n");
        // Object numbers are array position plus one, so the references 2 0 R through 6 0 R depend
        // on this order, and reordering the array breaks them. The stream Length counts the
        // ISO-8859-1 bytes of the text.
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "endstream",
            "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [6 0 R] >>",
            "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light "
                    + "/CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> >>"
        };
        // All output is ASCII because the text is hex-encoded. As a result, the char offsets taken
        // from pdf.length() equal byte offsets in the final ISO-8859-1 bytes.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The table has objects.length + 1 entries, seven here, because entry 0 is the fixed
        // free-list head placed before the six object offsets.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each offset is zero-padded to ten digits, so with the generation field, the n flag,
            // the space and the newline every entry is exactly 20 bytes.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref holds the offset of the xref keyword, recorded before the table was appended.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The value is escaped but the name is not, so name must already be a valid element name.
     */
    private static void tag(StringBuilder xml, String name, String value) {
        xml.append("  <").append(name).append('>').append(esc(value)).append("</").append(name).append(">\n");
    }

    /**
     * Null becomes an empty string; otherwise XML 1.0 escaping replaces markup characters with
     * entities.
     */
    private static String esc(String value) {
        return value == null ? "" : StringEscapeUtils.escapeXml10(value);
    }

    private static String str(String value) {
        return value == null ? "" : value;
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros alone can give exponent form, with 100.00 becoming 1E+2;
        // toPlainString turns that back into 100.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * 按发票生成版式文件的票面备注栏：勾选显示的购方、销方地址电话与开户行账号依次在前（如“购方开户银行：…；”），
     * 发票备注在后。
     */
    public static FullDigitalEInvoice createFullDigitalEInvoice(DynamicObject invoice) {
        // Only the remark is filled on the new object.
        FullDigitalEInvoice eInvoice = new FullDigitalEInvoice();
        StringBuilder remark = new StringBuilder();
        // The order of these calls fixes the order in the remark, and the invoice's own remark
        // comes last with no separator after it. For example, with only the seller bank shown and
        // remark R, the result is 销方开户银行及账号：B；R.
        appendShown(remark, invoice, "showbuyeraddresstel", "购方地址电话：", invoice.getString("buyeraddr"));
        appendShown(remark, invoice, "showbuyerbank", "购方开户银行及账号：", invoice.getString("buyerbank"));
        appendShown(remark, invoice, "showsaleraddresstel", "销方地址电话：", invoice.getString("saleraddr"));
        appendShown(remark, invoice, "showsalerbank", "销方开户银行及账号：", invoice.getString("salerbank"));
        if (StringUtils.isNotBlank(invoice.getString("remark"))) {
            remark.append(invoice.getString("remark"));
        }
        eInvoice.setRemark(remark.toString());
        return eInvoice;
    }

    private static void appendShown(StringBuilder remark, DynamicObject invoice, String flag, String label, String value) {
        // A part is added only when its flag is checked and its value is not blank; if nothing
        // qualifies and the remark is blank, the result is empty.
        if (invoice.getBoolean(flag) && StringUtils.isNotBlank(value)) {
            remark.append(label).append(value).append("；");
        }
    }
}
