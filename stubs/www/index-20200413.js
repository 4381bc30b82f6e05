// The stand-in game's launch files: its entry script, which loads the engine and the game.
loadLib("libs/egret.js");loadLib("libs/main.js");
