/*
 * Carries one chat message in the form Gson reads or writes: its owner, its text and the demand it
 * belongs to.
 */
package cu.pyxel.dtaxidriver.views.chat;

import com.google.gson.annotations.Expose;

public class ChatMessage {

    @Expose
    private String messageOwner;

    @Expose
    private String message;

    @Expose
    private String demandId;

    private String date;

    public String getDemandId() {
        return demandId;
    }

    public void setDemandId(String demandId) {
        this.demandId = demandId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageOwner() {
        return messageOwner;
    }

    public void setMessageOwner(String messageOwner) {
        this.messageOwner = messageOwner;
    }

    public String getDate() {
        return date;
    }
}
