package ve.gob.cenditel.alertatemprana;

/**
 * A state, municipality or parish: its database id and its name.
 */
public class GeoItem {

    private final long id;
    private final String name;

    public GeoItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // The name is what the ArrayAdapter shows in each row.
        return name;
    }
}
