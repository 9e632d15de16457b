// Stand-in for the app's sign-in, which the first commit does not hold: it stores a user of the
// stand-in server's data file (standin-data.txt) into "NCSHSEPrefs", where the app reads its user.
package stubs;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SignIn {

    public static void signIn(Context context, int userId) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "standin-data.txt"))) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length == 3 && f[0].equals("user") && f[1].equals(Integer.toString(userId))) {
                context.getSharedPreferences("NCSHSEPrefs", Context.MODE_PRIVATE).edit()
                        .putInt("userid", userId).putString("usersname", f[2]).commit();
                return;
            }
        }
        throw new IllegalArgumentException("No user " + userId + " in stubs/standin-data.txt");
    }
}
