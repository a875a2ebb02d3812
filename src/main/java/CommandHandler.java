/*
 * Contract for a command: handle command text, parse tokens, execute.
 */
import java.util.StringTokenizer;

public interface CommandHandler {
  public void onCommand(GroupChat chat, ChatWindow window, String text);
  public void onParse(StringTokenizer commandline);
  public void execute();
}
