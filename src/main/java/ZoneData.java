/**
 * Holds one zone's mutable fields; the copy constructor duplicates each of its nine fields from
 * another ZoneData, so later changes to the copy leave the source untouched.
 */
public final class ZoneData{


    public byte type;
    public short x;
    public short y;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short frame;
    public byte state;

    public ZoneData() {
    }
    
    /**
     * A null zd throws NullPointerException.
     */
    public ZoneData (ZoneData zd){
    
        this.type = zd.type;
        this.x = zd.x;
        this.y = zd.y;
        this.width = zd.width;
        this.height = zd.height;
        this.offsetX = zd.offsetX;
        this.offsetY = zd.offsetY;
        this.frame = zd.frame;
        this.state = zd.state;
    
    }

}
