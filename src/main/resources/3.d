A wall stands before the trap. Give every walker 4 and each one climbs over it.
