package standin.tivo;

import com.lanritor.movierentals.tivo.galleon.MovieRentals;
import com.lanritor.movierentals.tivo.galleon.MovieRentalsConfiguration;
import com.tivo.hme.bananas.BView;

import java.awt.Dimension;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.lnicholls.galleon.app.AppContext;

/**
 * Example standing in for both hosts. As Galleon it configures the Movie Rentals factory; as the
 * TiVo it starts the application, types the keywords, presses Search and prints the screen shown.
 * Run from the project root with -Dconf=conf.
 */
public class TivoHost {

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<String>(Arrays.asList(args));
        boolean hd = arguments.remove("--hd");
        if (arguments.size() < 4) {
            System.err.println("usage: TivoHost [--hd] <netflix|blockbuster> <email> <password> <keywords...>");
            System.exit(2);
        }

        MovieRentalsConfiguration config = new MovieRentalsConfiguration();
        config.setService(arguments.get(0));
        config.setEmail(arguments.get(1));
        config.setPassword(Base64.getEncoder().encodeToString(arguments.get(2).getBytes(StandardCharsets.UTF_8)));
        config.setTemplateDir("conf/templates");
        MovieRentals.MovieRentalsFactory factory = new MovieRentals.MovieRentalsFactory();
        factory.initialize();
        factory.updateAppContext(new AppContext(config));

        Dimension display = hd ? new Dimension(1280, 720) : new Dimension(640, 480);
        MovieRentals app = (MovieRentals) factory.createApplication(() -> display);
        app.start();
        for (char c : String.join(" ", arguments.subList(3, arguments.size())).toCharArray()) {
            app.keyPress(c);
        }
        app.keyPress(BView.KEY_DOWN);
        app.keyPress(BView.KEY_SELECT);
        print(app.getCurrentScreen());
    }

    /** Prints the texts of the screen's views: its title, then its rows. */
    private static void print(BView view) {
        if (view.getResource() instanceof String) System.out.println(view.getResource());
        for (int i = 0; i < view.getChildCount(); i++) print(view.getChild(i));
    }
}
