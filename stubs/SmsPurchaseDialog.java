import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the SMS billing service, which cannot be had here. It keeps the six purchase bytes
 * in a RecordStore and draws a plain box in place of the purchase dialog. It answers unpaid: the
 * dialog stays open until the player cancels it, and only a test's own markPaid() call pays one
 * purchase. There is no update server, so the update calls do nothing.
 */
public class SmsPurchaseDialog {
    public Image[] images = new Image[1];
    public boolean expired = false;
    private byte[] purchaseData = new byte[6];
    private boolean open;
    private boolean paid;
    private Graphics graphics;
    private int width;
    private int height;

    public void loadPurchaseData() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            if (store.getNumRecords() > 0) {
                purchaseData = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public byte[] getPurchaseData() {
        return purchaseData;
    }

    public void savePurchaseData(byte[] data) {
        purchaseData = data;
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void setPurchased(boolean open) {
        this.open = open;
    }

    public boolean isPurchased() {
        return open;
    }

    public void setActive(boolean open) {
        this.open = open;
    }

    public void setGraphics(Graphics graphics, int width, int height) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
    }

    public void drawPurchaseDialog(byte id) {
        graphics.setColor(0);
        graphics.fillRect(20, (height >> 1) - 30, width - 40, 60);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(20, (height >> 1) - 30, width - 40, 60);
        graphics.drawString("\u6b64\u5904\u4e0d\u80fd\u8d2d\u4e70", width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** True while the dialog is still open; false once, when a purchase has been paid. */
    public boolean updateFrame() {
        if (paid) {
            paid = false;
            return false;
        }
        return true;
    }

    /** Pays the next purchase. Only tests call this. */
    public void markPaid() {
        paid = true;
    }

    public void drawUpdateDialog() {
    }

    public int getUpdateState() {
        return 0;
    }

    public void ensureUpdateChecker() {
    }

    public void pollUpdate() {
    }
}
