CREATE TABLE IF NOT EXISTS `person` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255),
  `email` VARCHAR(255),
  `password` VARCHAR(32),
  `city` VARCHAR(255),
  `creationDate` DATETIME,
  `lastModified` DATETIME
);
