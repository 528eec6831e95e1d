package ve.gob.cenditel.alertatemprana;

/**
 * An issue type that a report can be about: its database id and its name.
 */
public class IssueItem {

    private final long id;
    private final String name;

    public IssueItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // This name is what the issue spinner rows show.
        return name;
    }
}
