package unnamed;

/**
 * Animates the menu towards the selected position, moving faster while the 
 * remaining distance is large.
 *
 */
final class AnimationThread extends Thread {
	
	private final MainMenu owner;	
	
	AnimationThread(MainMenu owner) {
		this.owner = owner;
	}

	public final void run() {
		while (true) {
			int diffX = owner.targets[owner.selected][0] - owner.position[0];
			int diffY = owner.targets[owner.selected][1] - owner.position[1];

			if (diffX == 0 && diffY == 0) 
				break;


			int velocityX = owner.speedsX[2];
			int diffXAbs = Math.abs(diffX);
			for (int i = 2; i >= 0; i--) {
				if (diffXAbs > owner.thresholdsX[i]) {
					velocityX = owner.speedsX[i];

				} else {
					break;
				}
			}
			if (diffX > 0) {
				owner.position[0] += Math.min(diffX, velocityX);
			} else {
				owner.position[0] -= Math.min(-diffX, velocityX);
			}
			int velocityY = owner.speedsY[2];
			int diffYAbs = Math.abs(diffY);
			for (int i = 2; i >= 0; i--) {
				if (diffYAbs > owner.thresholdsY[i]) {
					velocityY = owner.speedsY[i];
				} else {
					break;
				}
			}
			if (diffY > 0) {
				owner.position[1] += Math.min(diffY, velocityY);
			} else {
				owner.position[1] -= Math.min(-diffY, velocityY);
			}
			
			owner.repaint();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
	
}
