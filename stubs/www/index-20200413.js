// The game's entry script: loads the engine and the game.
loadLib("libs/egret.js");loadLib("libs/main.js");
