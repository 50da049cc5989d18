/*
 * Background loop that steps a Menu's open and close animation by changing its top, animWidth,
 * state and selected fields directly. After each step it repaints the changed area of the menu's
 * canvas, and it runs until the menu's isOpen() returns false.
 */
package unnamed;

/**
 * Animates the appearing and hiding of a menu in a separate thread,
 * so that UI drawing isn't slowed down.
 */
final class MenuAnimator extends Thread
{
    private final Menu bar;
    

    public MenuAnimator(Menu bar)
    {
        this.bar = bar;
    }

    public final void run()
    {
        bar.canvas.repaint();
        bar.canvas.serviceRepaints();
        while (bar.isOpen())
        {
            try
            {
                switch (bar.state)
                {
                case 1: // appears
                    // Opening moves top up toward contentTop and widens toward width, then clamps,
                    // e.g. top 55, contentTop 40 and stepY 10 give 45, then 35 clamped to 40.
                    if (bar.top > bar.contentTop)
                        bar.top -= bar.stepY;
                    if (bar.animWidth < bar.width)
                        bar.animWidth += bar.stepX;
                    
                    bar.top = Math.max(bar.top, bar.contentTop);
                    bar.animWidth = Math.min(bar.animWidth, bar.width);
                
                    if (bar.top == bar.contentTop && bar.animWidth == bar.width)
                        bar.state = -2; // fully shown
                    
                    bar.canvas.repaint(bar.left, bar.top, bar.animWidth + 2, bar.bottom - bar.top + 2);
                    break;

                case 2: // closes
                    if (bar.top < bar.bottom)
                        bar.top += bar.stepY;
                    if (bar.animWidth > 0)
                        bar.animWidth -= bar.stepX;

                    bar.top = Math.min(bar.top, bar.bottom);
                    bar.animWidth = Math.max(bar.animWidth, 0);

                    if (bar.top == bar.bottom && bar.animWidth == 0)
                    {
                        bar.state = -1; // fully hidden
                        bar.selected = 0;
                    }

                    // The rectangle reaches one step above and one step wider than the new size,
                    // so the area just uncovered is repainted too, e.g. top 120 with stepY 20
                    // repaints from 100.
                    int rectTop = bar.top - bar.stepY;
                    int rectWidth = bar.animWidth + bar.stepX;
                    bar.canvas.repaint(bar.left, rectTop, rectWidth + 2, bar.bottom - rectTop + 2);
                    break;
                }
                
                // draw this
                bar.canvas.serviceRepaints();
                
                // serviceRepaints above forces painting before this 10 ms pause, which sets the
                // animation pace, and any other state value only repaints and waits.
                Thread.sleep(10);
            }
            catch (InterruptedException e) { e.printStackTrace(); }
        }
        // Redraws the whole canvas once after isOpen() returns false.
        bar.canvas.repaint();
        bar.canvas.serviceRepaints();
    }
}
