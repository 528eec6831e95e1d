package ve.gob.cenditel.alertatemprana;

/**
 * A report kept on the phone, as the report list shows it; status 0 is unsent and 1 is sent.
 */
public class ReportItem {

    /**
     * Row id of the report, as setReportStatus and deleteReport take it.
     */
    private final int _id;
    private final String issue;
    private final String comment;
    /**
     * Date and time joined by one space, in the form dd/MM/yyyy hh:mm AM.
     */
    private final String datetime;
    private final int status;

    public ReportItem(int _id, String issue, String comment, String datetime, int status) {
        this._id = _id;
        this.issue = issue;
        this.comment = comment;
        this.datetime = datetime;
        this.status = status;
    }

    public int get_id() {
        return _id;
    }

    public String getIssue() {
        return issue;
    }

    public String getComment() {
        return comment;
    }

    public String getDatetime() {
        return datetime;
    }

    public int getStatus() {
        return status;
    }
}
