The trap lies under the floor. Pick a walker and press 5 to dig down through the soft ground.
