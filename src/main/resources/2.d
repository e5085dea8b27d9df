The walkers head for a pit. Pick the first walker and press 3 to set a barrier that turns the others back.
