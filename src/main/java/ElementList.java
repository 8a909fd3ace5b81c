import java.util.Vector;

public final class ElementList extends Vector {

    public ElementList(int initialCapacity, int capacityIncrement ) {
        super( initialCapacity, capacityIncrement );
    }
    
    // Direct access to the backing array, which may be longer than size()
    public final Object [] getElementData(){
        return super.elementData;
    }

}
