/** One chat line: a contact's chat or the Bluetooth chat log. */
public final class ChatEntry {
  /** written by the local player */
  public boolean own;
  public String text;
  /** index into ContactStore.contacts */
  public int contact;

  public ChatEntry(boolean own, String text, int contact) {
    this.own = own;
    this.text = text;
    this.contact = contact;
  }
}
