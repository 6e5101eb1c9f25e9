/* Shared script library, loaded before template-lib.js: names defined here are visible to every template. */
