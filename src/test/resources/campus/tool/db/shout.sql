{ :loud = call UPPER(:text) }
