Every walker is caught and all 24 levels are cleared. Thank you for playing.
