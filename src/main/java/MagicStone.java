/*
 * Magic stones extend items with an optional second element: a stone with secondKind 0 is single,
 * otherwise it is a combined pair. checkCombineError decides whether two stones may merge, and
 * combine builds the result. Same kinds raise the rank, while different kinds form a pair. Names,
 * icons, skill costs, combo keys and values are read from static tables indexed by kind, with
 * per-rank figures packed into ints one byte or nibble per step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import rentevo.midp.Painter;
import rentevo.midp.Utils;

public class MagicStone extends Item {
    public static Image gemIcons;
    public int secondKind;
    public int secondRank;
    static final String[] elementNames={
            "混沌", "元素之水", "荣耀之土", "地狱之火", "龙吟", "断剑", "美杜沙", "剑魂", "毒魄"
    };
    static final String[] effectNames={
            null,"水","地震","火","杀戮","凶器","束缚","连击","施毒"
    };
    static final String[] gemNames={
            "基本装备",
            "水属性魔石",
            "土属性魔石",
            "火属性魔石",
            "致命攻击",
            "使目标防御力下降",
            "使目标不能动弹",
            "连续攻击",
            "使目标中毒"
    };
    static final int[] gemValues={
            20, 2019176992, 2019176990, 2019176988, -2107360216, -2107360216, 7882280, 9856050, 5911070
            // 0 ,    1 ,         2 ,         3 ,          4 ,           5 ,        6 ,       7 ,       8
    };

    public MagicStone(int kind, int rank){
        super(kind, rank);
    }

    public MagicStone(int kind, int rank, int secondKind, int secondRank){
        super(kind, rank);
        this.secondKind=secondKind;
        this.secondRank=secondRank;
    }

    public void drawIcon(Graphics g, int x, int y) {
        int sp;
        // Every combined stone shares icon 9; icons lie in rows of five 14 px cells, so kind 7 is
        // drawn from (28, 14).
        if (secondKind==0){
            sp=kind;
        }else{
            sp=9;
        }
        Painter.drawImageClipped(g, gemIcons, x + 2, y + 2, 14, 14, sp % 5 * 14, sp / 5 * 14);
    }

    public static String checkCombineError(MagicStone a, MagicStone b) {
        if (a.secondKind!=0 || b.secondKind!=0){
            return "已经组合的魔石。";
        } else {
            // The rank cap is 4 for kinds 0–5 and 3 for kinds 6–8, since kind/6 is 1 there: kind 7
            // at rank 3 is already maximal.
            if (a.kind == b.kind && (a.rank >= 4 - a.kind / 6 || b.rank >= 4 - b.kind / 6)){
                return "已经是最高等级。";
            } else if (a.kind == b.kind && a.rank!=b.rank ){
                return "等级不匹配。";
            } else if (a.kind==0|b.kind==0){
                return "基本装备魔石，不可组合。";
            }else{
                return null;
            }
        }
    }

    public static MagicStone combine(MagicStone a, MagicStone b) {
        // combine itself checks nothing; in a pair the first stone's kind and rank stay primary.
        if (a.kind==b.kind){
            return new MagicStone(a.kind, a.rank+1);
        }else{
            return new MagicStone(a.kind, a.rank, b.kind, b.rank);
        }
    }

    public int getComboKey(boolean primary) {
        int k;
        if (primary){
           k=kind;
        }else{
           k=secondKind;
        }
        // Each kind owns a 4-bit field: kind 1 reads the lowest nibble, kind 3 shifts by 8; kind 0
        // gives -1.
        return k==0?-1:(1899315238>>(k-1)*4)&15;
    }

    public int getSkillCost(boolean primary) {
        int k,r;
        if (primary){
           k=kind;
           r=rank;
        }else{
           k=secondKind;
           r=secondRank;
        }
        // At rank 2, kind 5 costs 5 and kind 6 costs 10; other kinds read one byte per rank from
        // their packed int, and kind 0 costs 0.
        switch (k){
            case 5: return 1+2*r;
            case 6: return 5*r;
            case 1:
            case 2:
            case 3: return (336332805>>(r-1)*8)&255;
            case 4: return (269092612>>(r-1)*8)&255;
            case 7: return (1314567>>(r-1)*8)&255;
            case 8: return (919042>>(r-1)*8)&255;
            default: return 0;
        }
    }

    public String getSummary(){
        String rankStr;
        switch (rank){
            case 1: rankStr="一级"; break;
            case 2: rankStr="二级"; break;
            case 3: rankStr="三级"; break;
            case 4: rankStr="四级"; break;
            default: rankStr="最高级";
        }
        return getElementName() + rankStr;
    }

    public String getElementName(){
        if (secondKind==0){
            return elementNames[kind];
        }else{
            return effectNames[kind]+effectNames[secondKind];
        }
    }

    public String getDetailText(){
        if (secondKind==0){
            if (kind==0){
                return gemNames[kind];
            }else{
               return Utils.takeBuffer().append(gemNames[kind]).toString();
            }
        }else{
            return Utils.takeBuffer().append(gemNames[kind]).append(" + ").append(gemNames[secondKind]).toString();
        }
    }

    public int getValue(){
        // A pair adds the rank byte of both halves, and the sum is scaled by 10.
        int value= gemValues[kind]>>8*(rank-1)&255;
        if (secondKind!=0){
            value+=gemValues[secondKind]>>8*(secondRank-1)&255;
        }
        return value*10;
    }
}
