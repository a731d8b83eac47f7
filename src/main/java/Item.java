/*
 * Consumable item with a kind (HP or SP) and a rank; both its displayed amount and its stored
 * value come from the rank.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import rentevo.midp.Painter;

//物品类
class Item {
    public static Image itemIcons;
    private static int[] recoveryValues={4272670, 788485};
    int kind;   // Item kind: 0=HP recovery, 1=SP recovery
    int rank;   // Item rank: 1~4

    public Item(int kind, int rank){
        this.kind=kind;
        this.rank=rank;
    }

    public void drawIcon(Graphics g, int x, int y) {
        // Icons sit side by side 11 px apart, so kind selects the column.
        Painter.drawImageClipped(g, itemIcons, x+3, y+1, 11, 15, kind*11, 0);
    }

    public String getSummary(){
        return kind==0?"HP +"+rank:"SP +"+rank*20;
    }

    public String getDetailText(){
        return kind==0?"按指定数量恢复HP":"按指定数量恢复SP";
    }

    public int getValue(){
        // Each rank takes one byte of the packed int: rank 1 reads the lowest byte, rank 3 shifts
        // by 16, and the result is always 0–255.
        return (recoveryValues[kind]>>8*(rank-1)) & 255;
    }
}
