A gap stands between the walkers and the trap. Pick a walker and press 2: at the edge it throws a bridge across.
