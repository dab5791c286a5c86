package se.pelrabex.launcher.store;

/**
 * An exception that can be shown to the end user.
 */
public class ShowableException extends Exception {

    /**
     * Title and message are kept apart from the description passed to super, which is for logs
     * rather than the dialog. Either one may be null.
     */
    private final String dialogTitle;
    private final String dialogMessage;

    public ShowableException(String description, String dialogTitle, String dialogMessage, Throwable cause) {
        super(description, cause);

        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
    }

    public ShowableException(String description, String dialogTitle, String dialogMessage) {
        super(description);

        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
    }

    /**
     * @return title of the dialog (can be null if not set)
     */
    public String getDialogTitle() {
        return dialogTitle;
    }

    /**
     * @return message to be shown (can be null if not set)
     */
    public String getDialogMessage() {
        return dialogMessage;
    }



}
