Every walker from the spawner must end in a trap before the clock runs out.
Move the cursor with 2, 4, 6, 8 or the arrows. Press 5 or select on a walker to pick it, then a number to give it a tool. 0 drops the walker. * runs the game fast.
#0 1 rope: at a ledge the walker ties a rope and the others climb down it.
#1 2 bridge: at a gap the walker throws a bridge across it.
#2 3 barrier: the walker stops and sets a barrier that turns the others.
#3 4 climb: the walker climbs the next wall.
#4 5 dig down: the walker digs through soft ground below it.
#5 6 dig sideways: the walker digs through the next soft wall.
The right soft key pauses the game.
