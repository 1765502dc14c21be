/*
 * Groups a title and a URL with an icon loaded from the application resource "/" + iconName. If
 * loading throws IOException, icon stays null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageItem {

    public String title;
    public String url;
    public Image icon;

    public ImageItem(String title, String url, String iconName) {
        this.title = title;
        this.url = url;
        try {
            this.icon = Image.createImage(new StringBuffer("/").append(iconName).toString());
        } catch (IOException e) {
        }
    }
}
