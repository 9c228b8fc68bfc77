/*
 * Draws a captcha image of four random characters from CHARS over thirty short lines in random
 * colors. It stores the text in the session under CheckCode and writes the image as an uncached
 * JPEG. POST does the same as GET.
 */
package cn.elnorix.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 验证码图片: 4 个字符, 存入会话属性 CheckCode
 */
public class CheckCodeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String CHARS = "0123456789abcdefghijkLmnopqrstuvwxyz";

    private static final int WIDTH = 60, HEIGHT = 20;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Random r = new Random();
        char[] rands = new char[4];
        for (int i = 0; i < rands.length; i++) {
            rands[i] = CHARS.charAt(r.nextInt(CHARS.length()));
        }
        // The image is 66 by 24 pixels. The white fill covers 64 by 22 from (1,1), leaving a
        // one-pixel frame in the black that TYPE_INT_RGB pixels start as.
        BufferedImage image = new BufferedImage(WIDTH + 6, HEIGHT + 4, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(1, 1, WIDTH + 4, HEIGHT + 2);
        for (int i = 0; i < 30; i++) {
            g.setColor(new Color(r.nextInt(255), r.nextInt(255), r.nextInt(255)));
            // Line starts fall in x 2..61 and y 3..22, and each line runs up to 11 pixels right
            // and down.
            int x = r.nextInt(WIDTH) + 2, y = r.nextInt(HEIGHT) + 3;
            g.drawLine(x, y, x + r.nextInt(12), y + r.nextInt(12));
        }
        g.setColor(new Color(2039583));
        g.setFont(new Font("Fixedsys", Font.PLAIN, HEIGHT));
        for (int i = 0; i < rands.length; i++) {
            // Characters are spaced evenly: with 4 characters and width 60, the x positions are
            // 12, 24, 36 and 48, all on baseline 20.
            g.drawString(String.valueOf(rands[i]), (i + 1) * WIDTH / (rands.length + 1), HEIGHT);
        }
        g.dispose();
        // Each request replaces the code held in the session, so only the latest image's text is
        // kept.
        request.getSession().setAttribute("CheckCode", String.valueOf(rands));
        response.setContentType("image/jpeg");
        // These three headers tell browsers and proxies not to reuse an old image.
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        ImageIO.write(image, "JPG", response.getOutputStream());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
