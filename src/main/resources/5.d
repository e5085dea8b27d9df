A soft wall hides the trap. Pick a walker and press 6: at the wall it digs through to the other side.
